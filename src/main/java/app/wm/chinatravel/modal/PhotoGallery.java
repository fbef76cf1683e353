package app.wm.chinatravel.modal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One photo of a company's gallery. Java, because Kotlin callers call getFileName().
 */
public class PhotoGallery implements Serializable {

    @Expose
    @SerializedName("file_name")
    private String fileName;

    public String getFileName() {
        return fileName;
    }
}
