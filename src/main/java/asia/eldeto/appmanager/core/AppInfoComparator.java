/*
 * Provides chained comparisons for sorting AppInfo entries; subclasses implement compare and
 * choose the starting key. Size, install time, the disablable flag and update time each fall back
 * on ties to the display name from getName(manager), then the version string, then update time.
 * The check flag returns 0 on a tie. With isUp, numbers put the larger value first, names sort
 * ascending and versions descending. A null argument makes every method return -1.
 */
package asia.eldeto.appmanager.core;

import android.content.pm.PackageManager;

import com.eldeto.core.frame.model.AppInfo;

import java.util.Comparator;

public abstract class AppInfoComparator implements Comparator<AppInfo> {

    /**
     * With isUp, size 10 against 20 gives 10 <= 20 true, so the result is 1 and the larger entry
     * sorts first. Equal sizes go to nameCompare.
     */
    public int sizeCompare(AppInfo lhs, AppInfo rhs, boolean isUp, PackageManager manager) {
        int ret = -1;

        if(lhs != null && rhs != null) {
            if(lhs.size == rhs.size) {
                ret = nameCompare(lhs, rhs, isUp, manager);
            } else {
                if (isUp) {
                    ret = (lhs.size <= rhs.size) ? 1 : -1;
                } else {
                    ret = (lhs.size <= rhs.size) ? -1 : 1;
                }
            }
        }

        return ret;
    }

    /**
     * Same pattern on install time: with isUp the later install sorts first, and ties go to the
     * name.
     */
    public int installCompare(AppInfo lhs, AppInfo rhs, boolean isUp, PackageManager manager) {

        int ret = -1;

        if(lhs != null && rhs != null) {
            if(lhs.install == rhs.install) {
                ret = nameCompare(lhs, rhs, isUp, manager);
            } else {
                if (isUp) {
                    ret = (lhs.install <= rhs.install) ? 1 : -1;
                } else {
                    ret = (lhs.install <= rhs.install) ? -1 : 1;
                }
            }
        }

        return ret;
    }

    /**
     * With isUp, checked entries come first; without it, unchecked ones do. A tie returns 0 with
     * no name tie-break.
     */
    public int checkCompare(AppInfo lhs, AppInfo rhs, boolean isUp) {
        int ret = -1;

        if(lhs != null && rhs != null) {
            if(lhs.check == rhs.check) {
                ret = 0;
            } else {
                if (isUp) {
                    ret = (!lhs.check) ? 1 : -1;
                } else {
                    ret = (!rhs.check) ? 1 : -1;
                }
            }
        }

        return ret;
    }

    /**
     * Display names are looked up through the PackageManager on every comparison. If either name
     * is null, the result stays -1 and version is not consulted.
     */
    public int nameCompare(AppInfo lhs, AppInfo rhs, boolean isUp, PackageManager manager) {
        int ret = -1;

        if(lhs != null && rhs != null) {
            String lname = lhs.getName(manager);
            String rname = rhs.getName(manager);
            if(lname != null && rname != null) {
                if(lname.equals(rname)) {
                    ret = versionCompare(lhs, rhs, isUp);
                } else {
                    if (isUp) {
                        ret = lname.compareTo(rname);
                    } else {
                        ret = rname.compareTo(lname);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * With isUp, entries whose disablable is true sort first; without it, those with false do. A
     * matching flag goes to nameCompare.
     */
    public int notDisableCompare(AppInfo lhs, AppInfo rhs, boolean isUp, PackageManager manager) {

        int ret = -1;

        if(lhs != null && rhs != null) {
            if(lhs.disablable == rhs.disablable) {
                ret = nameCompare(lhs, rhs, isUp, manager);
            } else {
                if (isUp) {
                    ret = (!lhs.disablable) ? 1 : -1;
                } else {
                    ret = (!rhs.disablable) ? 1 : -1;
                }
            }
        }

        return ret;
    }

    /**
     * With isUp the more recently updated entry sorts first, for example 500 against 300 gives -1.
     * Ties go to nameCompare.
     */
    public int updateCompare(AppInfo lhs, AppInfo rhs, boolean isUp, PackageManager manager) {
        int ret = -1;

        if(lhs != null && rhs != null) {
            if(lhs.update == rhs.update) {
                ret = nameCompare(lhs, rhs, isUp, manager);
            } else {
                if (isUp) {
                    ret = (lhs.update <= rhs.update) ? 1 : -1;
                } else {
                    ret = (lhs.update <= rhs.update) ? -1 : 1;
                }
            }
        }

        return ret;
    }

    /**
     * Versions order opposite to names: isUp sorts the strings descending and lexically, so "2.0"
     * comes before "10.0". A null ver counts as "".
     */
    public int versionCompare(AppInfo lhs, AppInfo rhs, boolean isUp) {
        int ret = -1;
        if(lhs != null && rhs != null) {
            String lv = lhs.ver != null ? lhs.ver : "";
            String rv = rhs.ver != null ? rhs.ver : "";
            if(lv.equals(rv)) {
                ret = createEndCompare(lhs, rhs, isUp);
            } else {
                if (isUp) {
                    ret = rv.compareTo(lv);
                } else {
                    ret = lv.compareTo(rv);
                }
            }
        }
        return ret;
    }

    /**
     * Ends the chain: it calls no other comparer and returns 0 only when update times are equal.
     */
    private int createEndCompare(AppInfo lhs, AppInfo rhs, boolean isUp) {
        int ret = -1;

        if(lhs != null && rhs != null) {
            if(lhs.update == rhs.update) {
                ret = 0;
            } else {
                if (isUp) {
                    ret = (lhs.update <= rhs.update) ? 1 : -1;
                } else {
                    ret = (lhs.update <= rhs.update) ? -1 : 1;
                }
            }
        }

        return ret;
    }
}
