/*
 * Holds fixed catalogs of video clips. Each entry gives a time label, a display title, a path
 * under the app's clip directory and a matching relative path under zy. The four static getters
 * build a new list on every call and read App.getContext().getClipPath() once per entry, so the
 * app context must be ready before they run. Entries are plain public fields with no getters, and
 * nothing here checks that the named files exist.
 */
package tai.mengzhu.circle.entity;

import java.util.ArrayList;
import java.util.List;

import tai.mengzhu.circle.App;

/**
 * Mutable value holder: all four fields are public and non-final, so any code holding an instance
 * can change them after construction.
 */
public class IconModel {
        /**
         * Written as two-digit minutes and seconds text such as 00:06; it is kept as a String and
         * never parsed here.
         */
        public String time;
        public String title;
        /**
         * path and loadPath share the same file name. path is prefixed with App's getClipPath(), and
         * loadPath with the relative "zy" directory.
         */
        public String path;
        public String loadPath;

        /**
         * Assigns the four arguments unchanged, in the same order as the fields; null is accepted
         * for any of them.
         */
        public IconModel(String time, String title, String path, String loadPath) {
            this.time = time;
            this.title = title;
            this.path = path;
            this.loadPath = loadPath;
        }

        /**
         * Eight entries whose files are named gx01.mp4 to gx08.mp4, without an underscore, unlike
         * the jd_NN, rg_NN and xr_NN names of the other three getters. Titles end in the 1-based
         * entry number.
         */
        public static List<IconModel> getgx() {
            List<IconModel> datas = new ArrayList<>();
            datas.add(new IconModel("00:06", "搞笑素材1", App.getContext().getClipPath() + "/gx01.mp4", "zy" + "/gx01.mp4"));
            datas.add(new IconModel("00:03", "搞笑素材2", App.getContext().getClipPath() + "/gx02.mp4", "zy" + "/gx02.mp4"));
            datas.add(new IconModel("00:17", "搞笑素材3", App.getContext().getClipPath() + "/gx03.mp4", "zy" + "/gx03.mp4"));
            datas.add(new IconModel("00:03", "搞笑素材4", App.getContext().getClipPath() + "/gx04.mp4", "zy" + "/gx04.mp4"));
            datas.add(new IconModel("00:11", "搞笑素材5", App.getContext().getClipPath() + "/gx05.mp4", "zy" + "/gx05.mp4"));
            datas.add(new IconModel("00:10", "搞笑素材6", App.getContext().getClipPath() + "/gx06.mp4", "zy" + "/gx06.mp4"));
            datas.add(new IconModel("00:06", "搞笑素材7", App.getContext().getClipPath() + "/gx07.mp4", "zy" + "/gx07.mp4"));
            datas.add(new IconModel("00:13", "搞笑素材8", App.getContext().getClipPath() + "/gx08.mp4", "zy" + "/gx08.mp4"));
            return datas;
        }
        /**
         * Eight entries, jd_01.mp4 to jd_08.mp4. For example, index 3 has time 00:08, path
         * getClipPath() + /jd_04.mp4 and loadPath zy/jd_04.mp4.
         */
        public static List<IconModel> getjd() {
            List<IconModel> datas = new ArrayList<>();
            datas.add(new IconModel("00:01", "经典素材1", App.getContext().getClipPath() + "/jd_01.mp4", "zy" + "/jd_01.mp4"));
            datas.add(new IconModel("00:03", "经典素材2", App.getContext().getClipPath() + "/jd_02.mp4", "zy" + "/jd_02.mp4"));
            datas.add(new IconModel("00:01", "经典素材3", App.getContext().getClipPath() + "/jd_03.mp4", "zy" + "/jd_03.mp4"));
            datas.add(new IconModel("00:08", "经典素材4", App.getContext().getClipPath() + "/jd_04.mp4", "zy" + "/jd_04.mp4"));
            datas.add(new IconModel("00:06", "经典素材5", App.getContext().getClipPath() + "/jd_05.mp4", "zy" + "/jd_05.mp4"));
            datas.add(new IconModel("00:10", "经典素材6", App.getContext().getClipPath() + "/jd_06.mp4", "zy" + "/jd_06.mp4"));
            datas.add(new IconModel("00:03", "经典素材7", App.getContext().getClipPath() + "/jd_07.mp4", "zy" + "/jd_07.mp4"));
            datas.add(new IconModel("00:06", "经典素材8", App.getContext().getClipPath() + "/jd_08.mp4", "zy" + "/jd_08.mp4"));
            return datas;
        }
        /**
         * Eight entries, rg_01.mp4 to rg_08.mp4, built the same way as getjd.
         */
        public static List<IconModel> getrg() {
            List<IconModel> datas = new ArrayList<>();
            datas.add(new IconModel("00:02", "热梗素材1", App.getContext().getClipPath() + "/rg_01.mp4", "zy" + "/rg_01.mp4"));
            datas.add(new IconModel("00:03", "热梗素材2", App.getContext().getClipPath() + "/rg_02.mp4", "zy" + "/rg_02.mp4"));
            datas.add(new IconModel("00:01", "热梗素材3", App.getContext().getClipPath() + "/rg_03.mp4", "zy" + "/rg_03.mp4"));
            datas.add(new IconModel("00:07", "热梗素材4", App.getContext().getClipPath() + "/rg_04.mp4", "zy" + "/rg_04.mp4"));
            datas.add(new IconModel("00:03", "热梗素材5", App.getContext().getClipPath() + "/rg_05.mp4", "zy" + "/rg_05.mp4"));
            datas.add(new IconModel("00:10", "热梗素材6", App.getContext().getClipPath() + "/rg_06.mp4", "zy" + "/rg_06.mp4"));
            datas.add(new IconModel("00:05", "热梗素材7", App.getContext().getClipPath() + "/rg_07.mp4", "zy" + "/rg_07.mp4"));
            datas.add(new IconModel("00:04", "热梗素材8", App.getContext().getClipPath() + "/rg_08.mp4", "zy" + "/rg_08.mp4"));
            return datas;
        }
        /**
         * Nine entries, xr_01.mp4 to xr_09.mp4, making it the longest of the four lists; its last
         * two entries both carry the time 00:04.
         */
        public static List<IconModel> getxr() {
            List<IconModel> datas = new ArrayList<>();
            datas.add(new IconModel("00:02", "夏日素材1", App.getContext().getClipPath() + "/xr_01.mp4", "zy" + "/xr_01.mp4"));
            datas.add(new IconModel("00:03", "夏日素材2", App.getContext().getClipPath() + "/xr_02.mp4", "zy" + "/xr_02.mp4"));
            datas.add(new IconModel("00:01", "夏日素材3", App.getContext().getClipPath() + "/xr_03.mp4", "zy" + "/xr_03.mp4"));
            datas.add(new IconModel("00:07", "夏日素材4", App.getContext().getClipPath() + "/xr_04.mp4", "zy" + "/xr_04.mp4"));
            datas.add(new IconModel("00:03", "夏日素材5", App.getContext().getClipPath() + "/xr_05.mp4", "zy" + "/xr_05.mp4"));
            datas.add(new IconModel("00:10", "夏日素材6", App.getContext().getClipPath() + "/xr_06.mp4", "zy" + "/xr_06.mp4"));
            datas.add(new IconModel("00:05", "夏日素材7", App.getContext().getClipPath() + "/xr_07.mp4", "zy" + "/xr_07.mp4"));
            datas.add(new IconModel("00:04", "夏日素材8", App.getContext().getClipPath() + "/xr_08.mp4", "zy" + "/xr_08.mp4"));
            datas.add(new IconModel("00:04", "夏日素材9", App.getContext().getClipPath() + "/xr_09.mp4", "zy" + "/xr_09.mp4"));
            // The returned list is a fresh ArrayList, so callers may add or remove entries without
            // affecting later calls.
            return datas;
        }


    }
