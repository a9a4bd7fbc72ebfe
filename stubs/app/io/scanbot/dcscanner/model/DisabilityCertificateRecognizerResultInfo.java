/* Stand-in for the Scanbot SDK's DisabilityCertificateRecognizerResultInfo (outside code, not served
 * by any registry): the result type of DCScanner; nothing in the app reads one. */
package io.scanbot.dcscanner.model;

public class DisabilityCertificateRecognizerResultInfo {
}
