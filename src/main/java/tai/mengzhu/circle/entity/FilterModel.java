/*
 * Produces the list of filter choices: loadFilter walks a fixed array of b constants. For each one
 * it turns the value from a.a into a localized title through App's context and takes the int from
 * a.b as the icon. It wraps the three values in an immutable FilterModel. The static loadFilter
 * only forwards to the single Companion instance.
 */
package tai.mengzhu.circle.entity;

import com.marvhong.videoeffect.o.a;
import com.marvhong.videoeffect.o.b;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;

import tai.mengzhu.circle.App;

public final class FilterModel {
    public static final Companion Companion = new Companion(null);
    private final b filterType;
    private final int icon;
    private final String title;

    public FilterModel(String title, int icon, b filterType) {
        this.title = title;
        this.icon = icon;
        this.filterType = filterType;
    }

    public static final ArrayList<FilterModel> loadFilter() {
        return Companion.loadFilter();
    }

    public final b getFilterType() {
        return this.filterType;
    }

    public final int getIcon() {
        return this.icon;
    }

    public final String getTitle() {
        return this.title;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {

        }

        public final ArrayList<FilterModel> loadFilter() {
            // A new list is built on every call, so callers may reorder or trim it without
            // affecting later calls.
            ArrayList<FilterModel> filterModels = new ArrayList<>();
            // Array order becomes list order: fourteen entries, with NONE at index 0 and
            // CGACOLORSPACE at index 13.
            b[] types = new b[]{b.NONE, b.INVERT, b.SEPIA, b.BLACKANDWHITE, b.TEMPERATURE, b.OVERLAY, b.BARRELBLUR, b.POSTERIZE, b.CONTRAST, b.GAMMA, b.HUE, b.CROSSPROCESS, b.GRAYSCALE, b.CGACOLORSPACE};
            for (b itemType : types) {
                // Name and icon resources of each filter type
                String title = App.getContext().getString(a.a(itemType));
                int icon = a.b(itemType);
                filterModels.add(new FilterModel(title, icon, itemType));
            }
            return filterModels;
        }
    }
}
