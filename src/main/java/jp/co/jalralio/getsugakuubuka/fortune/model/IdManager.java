package jp.co.jalralio.getsugakuubuka.fortune.model;

import android.view.View;

/**
 * Issues view ids for views made in code. Java, so that both idManager.newId and
 * idManager.getNewId() compile.
 */
public class IdManager {
    private int beforeId = 0;

    /** A fresh id, which also becomes beforeId. */
    public int getNewId() {
        beforeId = View.generateViewId();
        return beforeId;
    }

    /** The id issued last, 0 before the first. */
    public int getBeforeId() {
        return beforeId;
    }
}
