/*
 * Holds one region for the picker: plain and selected drawable resource ids, a display name and a
 * checked flag, plus ImageView slots a view can attach. The no-argument constructor leaves the ids
 * 0, the name null and checked false; the other constructor takes resId, selectedResId, name and
 * checked in that order.
 */
package mobi.renrodor.skyeye.ui.region;

import android.widget.ImageView;

public class RegionItem {
    boolean checked;
    int resId;
    int selectedResId;
    String name;
    ImageView icon;
    ImageView selectedIcon;

    public ImageView getIcon() {
        return icon;
    }

    public void setIcon(ImageView icon) {
        this.icon = icon;
    }

    public ImageView getSelectedIcon() {
        return selectedIcon;
    }

    public void setSelectedIcon(ImageView selectedIcon) {
        this.selectedIcon = selectedIcon;
    }

    public RegionItem() {
        
    }

    public int getSelectedResId() {
        return selectedResId;
    }

    public RegionItem(int resId, int selectedResId, String name, boolean checked){
        this.checked = checked;
        this.selectedResId = selectedResId;
        this.resId = resId;
        this.name = name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getResId() {
        return resId;
    }

    public String getName() {
        return name;
    }
    
}
