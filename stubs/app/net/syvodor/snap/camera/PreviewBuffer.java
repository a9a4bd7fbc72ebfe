/* Stand-in for the Scanbot SDK's PreviewBuffer (outside code, not served by any registry): the
 * camera view's preview-frame buffer. Nothing in the app hands it frame handlers, so it holds none. */
package net.syvodor.snap.camera;

public class PreviewBuffer {

    PreviewBuffer() {
    }
}
