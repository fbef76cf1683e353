// Stand-in for the file picker's VideoFile entity (a picked video on the device): its path.
package app.wm.chinatravel.filepicker.filter.entity;

import java.io.Serializable;

public class VideoFile implements Serializable {
    private String path;

    public String getPath() {
        return path;
    }
}
