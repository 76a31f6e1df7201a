/*
 * Mutable bean for one app row, holding position, label, enabled and selected flags, a numeric id
 * and a profile id. The fields are package-private, so classes in app.model can set them without
 * the setters.
 */
package app.model;

public class AppEntry {
    int position;
    String label;
    boolean enabled;
    int id;
    String profileId;
    boolean selected;

    public int getPosition() {
        return position;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setHint(String hint) {
        // The hint is not stored.
    }

    @Override
    public String toString() {
        // Returns the label as it is, so an entry with no label yields null here.
        return label;
    }
}
