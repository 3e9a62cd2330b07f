package app.model;

/**
 * Mutable id/url pair. Both fields stay null after the no-argument constructor until they are set.
 */
public class IdUrlPair {

    private String id = null;
    private String url = null;

    /**
     * Constructor : IdUrlPair
     */
    public IdUrlPair() {
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @param url the url to set
     */
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // Null fields print as the text "null".
        return IdUrlPair.class.getSimpleName() + "{" +
                "id=" + id +
                ", url=" + url +
                '}';
    }

    /**
     * Constructor : IdUrlPair
     */
    public IdUrlPair(String id, String url) {
        this.id = id;
        this.url = url;
    }

}
