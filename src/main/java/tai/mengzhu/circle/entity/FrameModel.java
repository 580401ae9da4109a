/*
 * Supplies two fixed catalogs of image choices as lists of FrameModel, each holding a pair of
 * mipmap resource ids. loadFrame pairs twenty frame_x ids with the matching frame_d ids as icon
 * and iconBig. loadSticker uses the one-argument constructor, so each sticker's icon and iconBig
 * are the same id. Both static methods forward to the single Companion instance, and each call
 * builds a fresh list in a fixed order.
 */
package tai.mengzhu.circle.entity;

import com.sazyii.jahjhi.nni.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;

public final class FrameModel {
    public static final Companion Companion = new Companion(null);
    /**
     * Mipmap resource id read through getIcon; it is set once in the constructor and never
     * changed.
     */
    private final int icon;
    /**
     * Second resource id, read through getIconBig; it equals icon when the one-argument
     * constructor was used.
     */
    private final int iconBig;

    /**
     * Delegates to the two-argument constructor with the same id twice, e.g.
     * FrameModel(R.mipmap.sticker01) yields icon == iconBig == R.mipmap.sticker01.
     */
    public FrameModel(int icon) {
        this(icon, icon);
    }

    /**
     * Stores both ids as given, with no check that they name existing resources.
     */
    public FrameModel(int icon, int iconBig) {
        this.icon = icon;
        this.iconBig = iconBig;
    }

    /**
     * Static entry point forwarding to Companion.loadFrame, so callers need no Companion
     * reference.
     */
    public static final ArrayList<FrameModel> loadFrame() {
        return Companion.loadFrame();
    }

    public static final ArrayList<FrameModel> loadSticker() {
        return Companion.loadSticker();
    }

    public final int getIcon() {
        return this.icon;
    }

    public final int getIconBig() {
        return this.iconBig;
    }

    /**
     * Stateless holder of the two catalog builders; the constructor taking a marker ignores its
     * argument and is the one used to create the static Companion field.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {

        }

        /**
         * Returns twenty entries; index n-1 holds the frame_x and frame_d ids with the same
         * two-digit number n. For example, index 0 pairs frame_x01 with frame_d01 and index 19
         * pairs frame_x20 with frame_d20.
         */
        public final ArrayList<FrameModel> loadFrame() {
            ArrayList<FrameModel> list = new ArrayList<>();
            list.add(new FrameModel(R.mipmap.frame_x01, R.mipmap.frame_d01));
            list.add(new FrameModel(R.mipmap.frame_x02, R.mipmap.frame_d02));
            list.add(new FrameModel(R.mipmap.frame_x03, R.mipmap.frame_d03));
            list.add(new FrameModel(R.mipmap.frame_x04, R.mipmap.frame_d04));
            list.add(new FrameModel(R.mipmap.frame_x05, R.mipmap.frame_d05));
            list.add(new FrameModel(R.mipmap.frame_x06, R.mipmap.frame_d06));
            list.add(new FrameModel(R.mipmap.frame_x07, R.mipmap.frame_d07));
            list.add(new FrameModel(R.mipmap.frame_x08, R.mipmap.frame_d08));
            list.add(new FrameModel(R.mipmap.frame_x09, R.mipmap.frame_d09));
            list.add(new FrameModel(R.mipmap.frame_x10, R.mipmap.frame_d10));
            list.add(new FrameModel(R.mipmap.frame_x11, R.mipmap.frame_d11));
            list.add(new FrameModel(R.mipmap.frame_x12, R.mipmap.frame_d12));
            list.add(new FrameModel(R.mipmap.frame_x13, R.mipmap.frame_d13));
            list.add(new FrameModel(R.mipmap.frame_x14, R.mipmap.frame_d14));
            list.add(new FrameModel(R.mipmap.frame_x15, R.mipmap.frame_d15));
            list.add(new FrameModel(R.mipmap.frame_x16, R.mipmap.frame_d16));
            list.add(new FrameModel(R.mipmap.frame_x17, R.mipmap.frame_d17));
            list.add(new FrameModel(R.mipmap.frame_x18, R.mipmap.frame_d18));
            list.add(new FrameModel(R.mipmap.frame_x19, R.mipmap.frame_d19));
            list.add(new FrameModel(R.mipmap.frame_x20, R.mipmap.frame_d20));
            // The list is handed out directly and nothing caches it, so edits by one caller never
            // reach the next.
            return list;
        }

        /**
         * Returns forty-four single-id entries in the order added here. Past sticker23, list index
         * no longer equals sticker number minus one, since the next entry is sticker25 at index
         * 23.
         */
        public final ArrayList<FrameModel> loadSticker() {
            ArrayList<FrameModel> list = new ArrayList<>();
            list.add(new FrameModel(R.mipmap.sticker01));
            list.add(new FrameModel(R.mipmap.sticker02));
            list.add(new FrameModel(R.mipmap.sticker03));
            list.add(new FrameModel(R.mipmap.sticker04));
            list.add(new FrameModel(R.mipmap.sticker05));
            list.add(new FrameModel(R.mipmap.sticker06));
            list.add(new FrameModel(R.mipmap.sticker07));
            list.add(new FrameModel(R.mipmap.sticker08));
            list.add(new FrameModel(R.mipmap.sticker09));
            list.add(new FrameModel(R.mipmap.sticker10));
            list.add(new FrameModel(R.mipmap.sticker11));
            list.add(new FrameModel(R.mipmap.sticker12));
            list.add(new FrameModel(R.mipmap.sticker13));
            list.add(new FrameModel(R.mipmap.sticker14));
            list.add(new FrameModel(R.mipmap.sticker15));
            list.add(new FrameModel(R.mipmap.sticker16));
            list.add(new FrameModel(R.mipmap.sticker17));
            list.add(new FrameModel(R.mipmap.sticker18));
            list.add(new FrameModel(R.mipmap.sticker19));
            list.add(new FrameModel(R.mipmap.sticker20));
            list.add(new FrameModel(R.mipmap.sticker21));
            list.add(new FrameModel(R.mipmap.sticker22));
            list.add(new FrameModel(R.mipmap.sticker23));
            list.add(new FrameModel(R.mipmap.sticker25));
            list.add(new FrameModel(R.mipmap.sticker26));
            list.add(new FrameModel(R.mipmap.sticker27));
            list.add(new FrameModel(R.mipmap.sticker28));
            list.add(new FrameModel(R.mipmap.sticker29));
            list.add(new FrameModel(R.mipmap.sticker30));
            list.add(new FrameModel(R.mipmap.sticker31));
            list.add(new FrameModel(R.mipmap.sticker32));
            list.add(new FrameModel(R.mipmap.sticker33));
            list.add(new FrameModel(R.mipmap.sticker34));
            list.add(new FrameModel(R.mipmap.sticker35));
            list.add(new FrameModel(R.mipmap.sticker36));
            list.add(new FrameModel(R.mipmap.sticker37));
            list.add(new FrameModel(R.mipmap.sticker38));
            list.add(new FrameModel(R.mipmap.sticker39));
            list.add(new FrameModel(R.mipmap.sticker40));
            list.add(new FrameModel(R.mipmap.sticker41));
            list.add(new FrameModel(R.mipmap.sticker42));
            list.add(new FrameModel(R.mipmap.sticker43));
            list.add(new FrameModel(R.mipmap.sticker44));
            list.add(new FrameModel(R.mipmap.sticker45));
            // Like loadFrame, each call allocates a new list and forty-four new FrameModel
            // objects.
            return list;
        }
    }
}
