/*
 * Plain mutable holder pairing a name with an enabled flag, read and written through getters and
 * setters.
 */
package musicpic.motionphoto.cinemagraph.livephoto;

public class Profile {
    private String name;
    /**
     * Boxed, so it is null until set, and it is also writable directly.
     */
    public Boolean enabled;

    public Boolean getEnabled() {
        return this.enabled;
    }

    public String getName() {
        return this.name;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setName(String name) {
        this.name = name;
    }
}
