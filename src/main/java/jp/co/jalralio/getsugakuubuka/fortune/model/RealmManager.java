/*
 * Wraps one Realm instance from the default configuration, and every query and write goes through
 * it. Because Realm confines an instance to its thread, a manager belongs to the thread that
 * created it; fetch runs saves back on the main thread for that reason. Downloaded data is saved
 * through replace, which deletes the matching old rows and inserts the new ones in one
 * transaction. Profiles get increasing ids from the last stored one, and saveAppraisalHistory
 * stores at most one row per appCode, itemcd and profileId.
 */
package jp.co.jalralio.getsugakuubuka.fortune.model;

import android.content.Context;

import java.util.List;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.AppraisalHistoryParams;
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.ContentsInfoParams;
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.IconAdParams;
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.PreResultParams;
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.ProfileParams;
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.ResultImageParams;
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.ResultSubMenuParams;
import jp.co.jalralio.getsugakuubuka.fortune.model.realm.SelectedDataParams;

/**
 * Reads and writes the app's stored data. Java, so that Kotlin callers may use both
 * realmManager.profile and realmManager.getProfile().
 */
public class RealmManager {
    private final Realm realm;

    public RealmManager(Context context) {
        // Realm.init must run before getDefaultInstance.
        Realm.init(context);
        realm = Realm.getDefaultInstance();
    }

    // 選択中のメニュー
    public SelectedDataParams getSelectedData() {
        // null when nothing is stored. saveSelectedData keeps at most one row.
        return realm.where(SelectedDataParams.class).findFirst();
    }

    public void saveSelectedData(String appCode, String itemcd, String beforeViewName, int selectedAppraisalHistoryIndexNumber) {
        SelectedDataParams selectedData = new SelectedDataParams();
        selectedData.setAppCode(appCode);
        selectedData.setItemcd(itemcd);
        selectedData.setBeforeViewName(beforeViewName);
        selectedData.setSelectedAppraisalHistoryIndexNumber(selectedAppraisalHistoryIndexNumber);
        // Replaces every selection row with this one, so only one current selection exists.
        replace(realm.where(SelectedDataParams.class).findAll(), List.of(selectedData));
    }

    // プロフィール
    public RealmResults<ProfileParams> getProfile() {
        return realm.where(ProfileParams.class).findAll();
    }

    public ProfileParams getProfile(int id) {
        // null for an id that isn't stored, such as 0.
        return realm.where(ProfileParams.class).equalTo("id", id).findFirst();
    }

    /** The profile registered last, null when none. */
    public ProfileParams getLastProfile() {
        RealmResults<ProfileParams> profiles = getProfile();
        // The last row in findAll order.
        return profiles.isEmpty() ? null : profiles.get(profiles.size() - 1);
    }

    /** Stores the profile under the next free id. */
    public void saveProfile(ProfileParams profile) {
        ProfileParams lastProfile = getLastProfile();
        // The first profile gets id 1, and each later one gets the last id + 1: with ids 1 and 2
        // stored, the next is 3.
        profile.setId(lastProfile == null ? 1 : lastProfile.getId() + 1);
        // copyToRealm stores a managed copy; the object passed in stays unmanaged.
        realm.executeTransaction(r -> r.copyToRealm(profile));
    }

    // メニュー情報
    public ContentsInfoParams getContentsInfo(String appCode, String itemcd) {
        // null when the app has no item with that itemcd.
        return getContentsInfoQuery(appCode).equalTo("itemcd", itemcd).findFirst();
    }

    public RealmQuery<ContentsInfoParams> getContentsInfoQuery(String appCode) {
        return realm.where(ContentsInfoParams.class).equalTo("appCode", appCode);
    }

    public void saveContentsInfo(List<ContentsInfoParams> contentsInfos) {
        // Deletes every stored contents row, for all appCodes, before inserting the new list.
        replace(realm.where(ContentsInfoParams.class).findAll(), contentsInfos);
    }

    // プレ結果
    public RealmResults<PreResultParams> getPreResult(String itemcd) {
        return realm.where(PreResultParams.class).equalTo("itemcd", itemcd).findAll();
    }

    public void savePreResult(String itemcd, List<PreResultParams> preResults) {
        // Only rows with this itemcd are replaced; other items' pre-results stay.
        replace(getPreResult(itemcd), preResults);
    }

    // 結果
    public RealmResults<ResultSubMenuParams> getResultSubMenu(String itemcd) {
        return realm.where(ResultSubMenuParams.class).equalTo("itemcd", itemcd).findAll();
    }

    public RealmResults<ResultImageParams> getResultImage(String itemcd) {
        return realm.where(ResultImageParams.class).equalTo("itemcd", itemcd).findAll();
    }

    public void saveResult(String itemcd, List<ResultSubMenuParams> subMenus, ResultImageParams resultImage) {
        // Two separate transactions: the sub-menus are committed before the image.
        replace(getResultSubMenu(itemcd), subMenus);
        replace(getResultImage(itemcd), List.of(resultImage));
    }

    // 鑑定履歴
    public boolean getAppraisalHistoryFound(String appCode, String itemcd, int profileId) {
        // True when any row matches all three fields.
        return realm.where(AppraisalHistoryParams.class).equalTo("appCode", appCode).equalTo("itemcd", itemcd)
                .equalTo("profileId", profileId).findFirst() != null;
    }

    public void saveAppraisalHistory(String appCode, String itemcd, int profileId) {
        // Skips the write when a matching row exists, so repeated appraisals store one row.
        if (!getAppraisalHistoryFound(appCode, itemcd, profileId)) {
            AppraisalHistoryParams appraisalHistory = new AppraisalHistoryParams();
            appraisalHistory.setAppCode(appCode);
            appraisalHistory.setItemcd(itemcd);
            appraisalHistory.setProfileId(profileId);
            realm.executeTransaction(r -> r.copyToRealm(appraisalHistory));
        }
    }

    public AppraisalHistoryParams getAppraisalHistory(int index) {
        // index counts through findAll over all apps and profiles, and an index outside the
        // results throws.
        return realm.where(AppraisalHistoryParams.class).findAll().get(index);
    }

    // アイコン広告
    public RealmResults<IconAdParams> getIconAds() {
        return realm.where(IconAdParams.class).findAll();
    }

    public void saveIconAds(List<IconAdParams> iconAds) {
        replace(getIconAds(), iconAds);
    }

    private <E extends RealmObject> void replace(RealmResults<E> oldRows, List<E> newRows) {
        // Delete and insert share one transaction, so an exception in either rolls back both, and
        // readers never see a half-replaced set.
        realm.executeTransaction(r -> {
            oldRows.deleteAllFromRealm();
            for (E row : newRows) {
                r.copyToRealm(row);
            }
        });
    }
}
