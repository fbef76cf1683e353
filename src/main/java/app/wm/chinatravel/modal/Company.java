/*
 * Holds a company's profile as parsed by Gson from the listed keys, together with its gallery of
 * PhotoGallery items. All fields are private and read through getters. Only rating has a setter,
 * so it is the one value callers can change after parsing. Missing keys leave the object fields
 * null and leave id at 0.
 */
package app.wm.chinatravel.modal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Java, because Kotlin callers use both property syntax (company.rating) and accessor calls
 * (company.getRating()). Serializable because it is passed in intent extras.
 */
public class Company implements Serializable {

    /**
     * This is a primitive int, so a missing id reads as 0.
     */
    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("logo")
    private String logo;

    @Expose
    @SerializedName("name")
    private String name;

    /**
     * One of the AppConstant.COMPANY_TYPE_* values.
     */
    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("country_image")
    private String countryImage;

    @Expose
    @SerializedName("country_name")
    private String countryName;

    @Expose
    @SerializedName("registration_number")
    private String registrationNumber;

    @Expose
    @SerializedName("description")
    private String description;

    /**
     * This is a boxed Integer, so a missing rating stays null. Callers that unbox it need a value.
     */
    @Expose
    @SerializedName("rating")
    private Integer rating;

    /**
     * The list is null when the key is absent and empty when the server sends [].
     */
    @Expose
    @SerializedName("gallery")
    private List<PhotoGallery> gallery;

    public int getId() {
        return id;
    }

    public String getLogo() {
        return logo;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getCountryImage() {
        return countryImage;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public String getDescription() {
        return description;
    }

    public Integer getRating() {
        return rating;
    }

    public void setRating(Integer rating) {
        this.rating = rating;
    }

    public List<PhotoGallery> getGallery() {
        return gallery;
    }
}
