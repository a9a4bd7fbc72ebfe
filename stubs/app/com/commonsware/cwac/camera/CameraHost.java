/* Stand-in for the CWAC-Camera library's CameraHost (outside code, not served by any registry): the
 * type of the host a PictureTransaction is made for; the Scanbot camera host implements it. */
package com.commonsware.cwac.camera;

public interface CameraHost {
}
