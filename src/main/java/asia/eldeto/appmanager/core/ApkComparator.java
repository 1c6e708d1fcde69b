/*
 * Provides chained comparisons for sorting Apk entries; subclasses implement compare and choose
 * which method to start from. Update time and size fall back on ties to name, then version, then
 * update time. The check flag stops at 0 on a tie. The removal flag may go on to tree membership,
 * then name. With isUp, numbers and flags put the larger or true value first, names sort ascending
 * and versions descending. If either argument is null, every method returns -1.
 */
package asia.eldeto.appmanager.core;

import android.content.Context;

import com.eldeto.core.frame.model.Apk;
import com.eldeto.core.frame.storage.SAFInfo;

import java.util.Comparator;

public abstract class ApkComparator implements Comparator<Apk> {

    /**
     * With isUp the newer entry sorts first. For example, update 200 against 100 gives 200 <= 100
     * false, so the result is -1. Without isUp the signs flip, and equal times go to nameCompare.
     */
    public int createCompare(Apk lhs, Apk rhs, boolean isUp) {
        int ret = -1;

        if(lhs != null && rhs != null) {
            if(lhs.update == rhs.update) {
                ret = nameCompare(lhs, rhs, isUp);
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
     * With isUp, checked entries come before unchecked ones; without it, unchecked come first.
     * Equal flags return 0 and go no further, so name order is not applied.
     */
    public int checkCompare(Apk lhs, Apk rhs, boolean isUp) {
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
     * Same shape as createCompare but on size: with isUp, size 30 against 10 gives -1, so the
     * larger entry sorts first. Ties go to nameCompare.
     */
    public int sizeCompare(Apk lhs, Apk rhs, boolean isUp) {
        int ret = -1;

        if(lhs != null && rhs != null) {
            if(lhs.size == rhs.size) {
                ret = nameCompare(lhs, rhs, isUp);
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
     * With isUp, names sort ascending by String.compareTo, which is case-sensitive. A null name
     * counts as "". Equal names go to version.
     */
    public int nameCompare(Apk lhs, Apk rhs, boolean isUp) {
        int ret = -1;

        if(lhs != null && rhs != null) {
            String lname = lhs.name != null ? lhs.name : "";
            String rname = rhs.name != null ? rhs.name : "";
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

        return ret;
    }

    /**
     * With isUp, entries flagged for removal come first. When both flags match, the tree check
     * runs only if SAFInfo.isLOLLIPOP() holds; otherwise the result is 0, with no name tie-break.
     */
    public int removalComparator(Apk lhs, Apk rhs, boolean isUp, Context c) {
        int ret = -1;

        if(lhs != null && rhs != null) {
            if (lhs.removal == rhs.removal) {
                ret = (SAFInfo.isLOLLIPOP()) ? isRemovalDeleteComparator(lhs, rhs, isUp, c) : 0;
            } else {
                if (isUp) {
                    ret = (!lhs.removal) ? 1 : -1;
                }else {
                    ret = (!rhs.removal) ? 1 : -1;
                }
            }
        }

        return ret;
    }

    /**
     * With isUp, entries inside the chosen tree come first; without it, entries outside come
     * first. If both sides agree, nameCompare decides.
     */
    public int isRemovalDeleteComparator(Apk lhs, Apk rhs, boolean isUp, Context c) {
        int ret = -1;
        if(lhs != null && rhs != null) {
            // The path is fetched again on every comparison, so one sort makes many calls to
            // getSetTreePath. It is null when SAF info is not enabled.
            String path = SAFManager.getInstance().getSetTreePath(c);
            boolean lhsInTree = lhs.isRemovalTree(path);
            boolean rhsInTree = rhs.isRemovalTree(path);
            if(lhsInTree == rhsInTree) {
                ret = nameCompare(lhs, rhs, isUp);
            } else {
                if (isUp) {
                    ret = (lhsInTree) ? -1 : 1;
                } else {
                    ret = (rhsInTree) ? -1 : 1;
                }
            }
        }
        return ret;
    }

    /**
     * Version order runs opposite to name order: isUp sorts version strings descending and
     * lexically, e.g. "2.0" before "10.0". A null ver counts as "".
     */
    public int versionCompare(Apk lhs, Apk rhs, boolean isUp) {
        int ret = -1;
        if(lhs != null && rhs != null) {
            String lv = lhs.ver != null ? lhs.ver : "";
            String rv = rhs.ver != null ? rhs.ver : "";
            if(lv.equals(rv)) {
                // Equal versions end the chain at update time through createEndCompare, in the
                // same direction as createCompare.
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
     * Last link of the chain: it calls no other comparer and returns 0 only when update times are
     * equal.
     */
    private int createEndCompare(Apk lhs, Apk rhs, boolean isUp) {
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
