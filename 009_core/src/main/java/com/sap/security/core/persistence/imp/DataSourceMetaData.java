package com.sap.security.core.persistence.imp;

import com.sap.security.api.UMRuntimeException;
import com.sap.security.core.imp.TenantFactory;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.IDataSourceMetaData;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.datasource.imp.DataSourceBaseImplementation;
import com.sap.security.core.persistence.util.DataSourceFactory;

import java.util.Locale;

/**
 * Implementation of the IDataSourceMetaData interfaces, contains all information about data sources defined in the system
 * that are stored inside DataSource objects in the repository.
 */
public class DataSourceMetaData implements IDataSourceMetaData {

  public final static String VERSIONSTRING =
    "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/imp/DataSourceMetaData.java#1 $ "
      + "from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

  private long mSearchTime;
  private long mSearchMaxTime;
  private long mSearchMinTime;
  private long mSearchCount;
  private long mCreateTime;
  private long mCreateMaxTime;
  private long mCreateMinTime;
  private long mCreateCount;
  private long mUpdateTime;
  private long mUpdateMaxTime;
  private long mUpdateMinTime;
  private long mUpdateCount;
  private long mDeleteTime;
  private long mDeleteMaxTime;
  private long mDeleteMinTime;
  private long mDeleteCount;
  private long mPopulateAttributeTime;
  private long mPopulateAttributeMaxTime;
  private long mPopulateAttributeMinTime;
  private long mPopulateAttributeCount;
  private long mPopulatePrincipalTime;
  private long mPopulatePrincipalMaxTime;
  private long mPopulatePrincipalMinTime; // min isn't absolutely correct
  private long mPopulatePrincipalCount;
  private long mGetDirectParentsTime;
  private long mGetDirectParentsMaxTime;
  private long mGetDirectParentsMinTime; // min isn't absolutely correct
  private long mGetDirectParentsCount;
  private long mCommitTime;
  private long mCommitMaxTime;
  private long mCommitMinTime;
  private long mCommitCount;
  private long mCheckCredentialsTime;
  private long mCheckCredentialsMaxTime;
  private long mCheckCredentialsMinTime;
  private long mCheckCredentialsCount;
  private String mDisplayName;
  private boolean mUsedForCeckingCredentials;
  private String mImplementationClass;
  private boolean mIsReadonly;
  private boolean mIsPrimary;
  private boolean mIsGlobal;
  private boolean mIsPolicyEnforced;
  private IDataSource mDataSource;

  /**
   * Constructor, initializes the MetaData for a given data source.
   *
   * @param dataSource                 Handle to the loaded and initialized data source
   * @param displayName                The display name as maintained in the data source definition in the persistence repository
   * @param isUsedForCheckingCredentials true if the data source is used for checking credentials otherwise false
   * @param implementationClass        The implementation class of the data source
   * @param isReadonly                 The readonly flag as set in the data source definition in the persistence repository
   * @param isPrimary                  The primary flag as set in the data source definition in the persistence repository
   * @param isGlobal                   The global flag as set in the data source definition in the persistence repository
   * @param isPolicyEnforced           true if policies are enforced for data source otherwise false
   */
  public DataSourceMetaData(IDataSource dataSource, String displayName, boolean isUsedForCheckingCredentials,
      String implementationClass, boolean isReadonly, boolean isPrimary, boolean isGlobal, boolean isPolicyEnforced) {

    mDisplayName = displayName;
    mUsedForCeckingCredentials = isUsedForCheckingCredentials;
    mImplementationClass = implementationClass;
    mIsReadonly = isReadonly;
    mIsPrimary = isPrimary;
    mIsGlobal = isGlobal;
    mDataSource = dataSource;
    mIsPolicyEnforced = isPolicyEnforced;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#isGlobal()
   */
  public boolean isGlobal() {

    return (mIsGlobal);

  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#isPolicyEnforced()
   */
  public boolean isPolicyEnforced() {

    return mIsPolicyEnforced;

  }

  /**
   * Resets every counter, total, min and max to zero, so each statistics getter reports -1 again
   * until a new nonzero time is added. The configuration flags, names and the data source handle
   * are kept.
   */
  public void clearData() {

    mCheckCredentialsCount = 0;
    mCheckCredentialsTime = 0;
    mCheckCredentialsMinTime = 0;
    mCheckCredentialsMaxTime = 0;

    mCommitCount = 0;
    mCommitTime = 0;
    mCommitMinTime = 0;
    mCommitMaxTime = 0;

    mPopulatePrincipalCount = 0;
    mPopulatePrincipalTime = 0;
    mPopulatePrincipalMinTime = 0;
    mPopulatePrincipalMaxTime = 0;

    mPopulateAttributeCount = 0;
    mPopulateAttributeTime = 0;
    mPopulateAttributeMinTime = 0;
    mPopulateAttributeMaxTime = 0;

    mDeleteCount = 0;
    mDeleteTime = 0;
    mDeleteMinTime = 0;
    mDeleteMaxTime = 0;

    mUpdateCount = 0;
    mUpdateTime = 0;
    mUpdateMinTime = 0;
    mUpdateMaxTime = 0;

    mCreateCount = 0;
    mCreateTime = 0;
    mCreateMinTime = 0;
    mCreateMaxTime = 0;

    mSearchCount = 0;
    mSearchTime = 0;
    mSearchMinTime = 0;
    mSearchMaxTime = 0;

    mGetDirectParentsTime = 0;
    mGetDirectParentsMaxTime = 0;
    mGetDirectParentsMinTime = 0;
    mGetDirectParentsCount = 0;

  }

  /**
   * Generally adds new search time to existing search time and updates min/max and counter.
   *
   * @param searchTime New consumed search time in ms
   */
  public synchronized void addSearchTime(long searchTime) {

    // A zero duration is ignored: it neither counts as a call nor lowers the minimum, so min never
    // becomes 0 from a too-fast measurement.
    if (searchTime == 0) return;
    // The total is zero only before the first nonzero sample, so this seeds min and max from that
    // sample. Comparing against the zero-initialised fields would otherwise keep the minimum at 0.
    if (mSearchTime == 0) {
      mSearchMaxTime = searchTime;
      mSearchMinTime = searchTime;
    }
    else {
      if (searchTime < mSearchMinTime) mSearchMinTime = searchTime;
      if (searchTime > mSearchMaxTime) mSearchMaxTime = searchTime;
    }
    // The total and counter are updated after min and max, because the seeding test above relies
    // on the total still being zero for the first sample.
    mSearchTime += searchTime;
    ++mSearchCount;
  }

  /**
   * Generally adds new create principal time to existing create time and updates min/max and counter.
   *
   * @param createTime New consumed create time in ms
   */
  public synchronized void addCreateTime(long createTime) {

    // A zero time is skipped, as in addSearchTime. The first nonzero value seeds both min and max.
    if (createTime == 0) return;
    if (mCreateTime == 0) {
      mCreateMaxTime = createTime;
      mCreateMinTime = createTime;
    }
    else {
      if (createTime < mCreateMinTime) mCreateMinTime = createTime;
      if (createTime > mCreateMaxTime) mCreateMaxTime = createTime;
    }
    mCreateTime += createTime;
    ++mCreateCount;
  }

  /**
   * Generally adds new update principal time to existing update time and updates min/max and counter.
   *
   * @param updateTime New consumed update time in ms
   */
  public synchronized void addUpdateTime(long updateTime) {

    // A zero time is skipped, as in addSearchTime. The first nonzero value seeds both min and max.
    if (updateTime == 0) return;
    if (mUpdateTime == 0) {
      mUpdateMaxTime = updateTime;
      mUpdateMinTime = updateTime;
    }
    else {
      if (updateTime < mUpdateMinTime) mUpdateMinTime = updateTime;
      if (updateTime > mUpdateMaxTime) mUpdateMaxTime = updateTime;
    }
    mUpdateTime += updateTime;
    ++mUpdateCount;
  }

  /**
   * Generally adds new delete principal time to existing delete time and updates min/max and counter.
   *
   * @param deleteTime New consumed delete time in ms
   */
  public synchronized void addDeleteTime(long deleteTime) {

    // A zero time is skipped, as in addSearchTime. The first nonzero value seeds both min and max.
    if (deleteTime == 0) return;
    if (mDeleteTime == 0) {
      mDeleteMaxTime = deleteTime;
      mDeleteMinTime = deleteTime;
    }
    else {
      if (deleteTime < mDeleteMinTime) mDeleteMinTime = deleteTime;
      if (deleteTime > mDeleteMaxTime) mDeleteMaxTime = deleteTime;
    }
    mDeleteTime += deleteTime;
    ++mDeleteCount;
  }

  /**
   * Generally adds new populate attribute time to existing populate attribute time and updates min/max and counter.
   *
   * @param populateAttributeTime New consumed populate attribute time in ms
   */
  public synchronized void addPopulateAttributeTime(long populateAttributeTime) {

    // A zero time is skipped, as in addSearchTime. The first nonzero value seeds both min and max.
    if (populateAttributeTime == 0) return;
    if (mPopulateAttributeTime == 0) {
      mPopulateAttributeMaxTime = populateAttributeTime;
      mPopulateAttributeMinTime = populateAttributeTime;
    }
    else {
      if (populateAttributeTime < mPopulateAttributeMinTime) mPopulateAttributeMinTime = populateAttributeTime;
      if (populateAttributeTime > mPopulateAttributeMaxTime) mPopulateAttributeMaxTime = populateAttributeTime;
    }
    mPopulateAttributeTime += populateAttributeTime;
    ++mPopulateAttributeCount;
  }

  /**
   * Generally adds new populate principal time to existing populate principal time and updates min/max and counter.
   *
   * @param populatePrincipalTime New consumed populate principal time in ms
   */
  public synchronized void addPopulatePrincipalTime(long populatePrincipalTime) {

    // Delegates with a count of 1, so a single-principal call is recorded exactly like one element
    // of a batch of size one.
    addPopulatePrincipalTime(populatePrincipalTime, 1);

  }

  /**
   * Generally adds new getParents time to existing getParents time and updates min/max and counter.
   *
   * @param getDirectParentsTime     New consumed getParents time in ms
   * @param numberOfPrincipals Number of principals for which parents are read
   */
  public synchronized void addGetDirectParentsTime(long getDirectParentsTime, int numberOfPrincipals) {
    // Same scheme as addPopulatePrincipalTime(long, int). A zero time is ignored, min and max hold
    // the per-principal share of each call, and the total and counter take the full time and the
    // principal count.
    if (getDirectParentsTime == 0) return;
    long averageGetParentsTime;

    // With one principal the raw value is kept and the double division and rounding are skipped.
    // Otherwise the share is rounded half up, e.g. 10 ms for 3 principals gives Math.round(3.33) =
    // 3.
    if (numberOfPrincipals == 1) averageGetParentsTime = getDirectParentsTime;
    else averageGetParentsTime = Math.round((double)getDirectParentsTime/numberOfPrincipals);

    if (mGetDirectParentsTime == 0) {
      mGetDirectParentsMaxTime = averageGetParentsTime;
      mGetDirectParentsMinTime = averageGetParentsTime;
    }
    else {
      if (averageGetParentsTime < mGetDirectParentsMinTime) mGetDirectParentsMinTime = averageGetParentsTime;
      if (averageGetParentsTime > mGetDirectParentsMaxTime) mGetDirectParentsMaxTime = averageGetParentsTime;
    }
    mGetDirectParentsTime += getDirectParentsTime;
    // The counter grows by the number of principals, not by one, so it counts principals rather
    // than calls.
    mGetDirectParentsCount += numberOfPrincipals;
  }

  /**
   * Generally adds new populate principal, but for more than one principal as the time of all principals is
   * returned together. All consumed time will be divided by the number of principals and afterwards added, so that min/max should
   * be regarded as average values...
   *
   * @param populatePrincipalTime        New consumed populate principal time in ms
   * @param numberOfPopulatedPrincipals Number of populated principals
   */
  public synchronized void addPopulatePrincipalTime(long populatePrincipalTime, int numberOfPopulatedPrincipals) {

    // Zero durations are dropped entirely: they add nothing to the total and do not raise the
    // counter, so the counter holds only calls that reported a time.
    if (populatePrincipalTime == 0) return;
    long averagePopulateTime;

    // The time covers all principals of one call, so min and max are tracked on the per-principal
    // share. For example, 90 ms for 4 principals gives Math.round(22.5) = 23 as the min/max
    // candidate, while the total grows by 90 and the counter by 4. Min and max are therefore
    // per-call averages, not single-principal timings.
    if (numberOfPopulatedPrincipals == 1) averagePopulateTime = populatePrincipalTime;
    else averagePopulateTime = Math.round((double)populatePrincipalTime/numberOfPopulatedPrincipals);

    // A total of zero means no sample has been recorded since construction or the last clearData,
    // because zero times never reach the total. The first sample then seeds both min and max.
    if (mPopulatePrincipalTime == 0) {
      mPopulatePrincipalMaxTime = averagePopulateTime;
      mPopulatePrincipalMinTime = averagePopulateTime;
    }
    else {
      if (averagePopulateTime < mPopulatePrincipalMinTime) mPopulatePrincipalMinTime = averagePopulateTime;
      if (averagePopulateTime > mPopulatePrincipalMaxTime) mPopulatePrincipalMaxTime = averagePopulateTime;
    }
    // The total takes the full, undivided time, so the average getter (total / counter) gives the
    // true per-principal mean, e.g. 90 / 4 = 22.5 ms.
    mPopulatePrincipalTime += populatePrincipalTime;
    mPopulatePrincipalCount += numberOfPopulatedPrincipals;
  }

  /**
   * Generally adds new commit time to existing commit time and updates min/max and counter.
   *
   * @param commitTime New consumed commit time in ms
   */
  public synchronized void addCommitTime(long commitTime) {

    // A zero time is skipped, as in addSearchTime. The first nonzero value seeds both min and max.
    if (commitTime == 0) return;
    if (mCommitTime == 0) {
      mCommitMaxTime = commitTime;
      mCommitMinTime = commitTime;
    }
    else {
      if (commitTime < mCommitMinTime) mCommitMinTime = commitTime;
      if (commitTime > mCommitMaxTime) mCommitMaxTime = commitTime;
    }
    mCommitTime += commitTime;
    ++mCommitCount;
  }

  /**
   * Generally adds new checkcredentials time to existing checkcredentials time and updates min/max and counter.
   *
   * @param checkCredentialsTime New consumed check credentials time in ms
   */
  public synchronized void addCheckCredentialsTime(long checkCredentialsTime) {

    // A zero time is skipped, as in addSearchTime. The first nonzero value seeds both min and max.
    if (checkCredentialsTime == 0) return;
    if (mCheckCredentialsTime == 0) {
      mCheckCredentialsMaxTime = checkCredentialsTime;
      mCheckCredentialsMinTime = checkCredentialsTime;
    }
    else {
      if (checkCredentialsTime < mCheckCredentialsMinTime) mCheckCredentialsMinTime = checkCredentialsTime;
      if (checkCredentialsTime > mCheckCredentialsMaxTime) mCheckCredentialsMaxTime = checkCredentialsTime;
    }
    mCheckCredentialsTime += checkCredentialsTime;
    ++mCheckCredentialsCount;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getAverageSearchTime()
   */
  public double getAverageSearchTime() {

    // -1 signals that no nonzero search time has been recorded. The average is otherwise computed
    // in double, so 7 ms over 2 calls gives 3.5, not 3.
    if (mSearchCount == 0) return(-1);
    return (double) mSearchTime/mSearchCount;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getMinSearchTime()
   */
  public long getMinSearchTime() {

    // -1 signals no samples. Otherwise this is the smallest nonzero search time seen.
    if (mSearchCount == 0) return(-1);
    return mSearchMinTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getMaxSearchTime()
   */
  public long getMaxSearchTime() {

    if (mSearchCount == 0) return(-1);
    return mSearchMaxTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getSearchCounter()
   */
  public long getSearchCounter() {

    return mSearchCount;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getTotalSearchTime()
   */
  public long getTotalSearchTime() {

    // -1, not 0, is returned when nothing was counted, so callers can tell "no data" from a real
    // total.
    if (mSearchCount == 0) return(-1);
    return mSearchTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getAveragePopulateAttributeTime()
   */
  public double getAveragePopulateAttributeTime() {

    if (mPopulateAttributeCount == 0) return (-1);
    return (double) mPopulateAttributeTime / mPopulateAttributeCount;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getMaxPopulateAttributeTime()
   */
  public long getMaxPopulateAttributeTime() {

    if (mPopulateAttributeCount == 0) return (-1);
    return mPopulateAttributeMaxTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getPopulateAttributeCounter()
   */
  public long getPopulateAttributeCounter() {

    return mPopulateAttributeCount;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getTotalPopulateAttributeTime()
   */
  public long getTotalPopulateAttributeTime() {

    if (mPopulateAttributeCount == 0) return (-1);
    return mPopulateAttributeTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getMinPopulateAttributeTime()
   */
  public long getMinPopulateAttributeTime() {

    if (mPopulateAttributeCount == 0) return (-1);
    return mPopulateAttributeMinTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getAveragePopulatePrincipalTime()
   */
  public double getAveragePopulatePrincipalTime() {

    // The counter here counts principals, so this is the mean time per principal even for batched
    // calls.
    if (mPopulatePrincipalCount == 0) return (-1);
    return (double) mPopulatePrincipalTime / mPopulatePrincipalCount;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getMaxPopulatePrincipalTime()
   */
  public long getMaxPopulatePrincipalTime() {

    // The max is the largest per-principal average of a single call, not the slowest individual
    // principal.
    if (mPopulatePrincipalCount == 0) return (-1);
    return mPopulatePrincipalMaxTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getPopulatePrincipalCounter()
   */
  public long getPopulatePrincipalCounter() {

    return mPopulatePrincipalCount;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getTotalPopulatePrincipalTime()
   */
  public long getTotalPopulatePrincipalTime() {

    if (mPopulatePrincipalCount == 0) return (-1);
    return mPopulatePrincipalTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getMinPopulatePrincipalTime()
   */
  public long getMinPopulatePrincipalTime() {

    if (mPopulatePrincipalCount == 0) return (-1);
    return mPopulatePrincipalMinTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getAverageCreatePrincipalTime()
   */
  public double getAverageCreatePrincipalTime() {

    if (mCreateCount == 0) return (-1);
    return (double) mCreateTime / mCreateCount;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getMaxCreatePrincipalTime()
   */
  public long getMaxCreatePrincipalTime() {

    if (mCreateCount == 0) return (-1);
    return mCreateMaxTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getCreatePrincipalCounter()
   */
  public long getCreatePrincipalCounter() {

    return mCreateCount;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getTotalCreatePrincipalTime()
   */
  public long getTotalCreatePrincipalTime() {

    if (mCreateCount == 0) return (-1);
    return mCreateTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getMinCreatePrincipalTime()
   */
  public long getMinCreatePrincipalTime() {

    if (mCreateCount == 0) return (-1);
    return mCreateMinTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getAverageCommitPrincipalTime()
   */
  public double getAverageCommitPrincipalTime() {

    if (mCommitCount == 0) return (-1);
    return (double) mCommitTime / mCommitCount;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getMaxCommitPrincipalTime()
   */
  public long getMaxCommitPrincipalTime() {

    if (mCommitCount == 0) return (-1);
    return mCommitMaxTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getCommitPrincipalCounter()
   */
  public long getCommitPrincipalCounter() {

    return mCommitCount;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getTotalCommitPrincipalTime()
   */
  public long getTotalCommitPrincipalTime() {

    if (mCommitCount == 0) return (-1);
    return mCommitTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getMinCommitPrincipalTime()
   */
  public long getMinCommitPrincipalTime() {

    if (mCommitCount == 0) return (-1);
    return mCommitMinTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getAverageCheckCredentialsTime()
   */
  public double getAverageCheckCredentialsTime() {

    if (mCheckCredentialsCount == 0) return (-1);
    return (double) mCheckCredentialsTime / mCheckCredentialsCount;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getMaxCheckCredentialsTime()
   */
  public long getMaxCheckCredentialsTime() {

    if (mCheckCredentialsCount == 0) return (-1);
    return mCheckCredentialsMaxTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getCheckCredentialsCounter()
   */
  public long getCheckCredentialsCounter() {

    return mCheckCredentialsCount;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getTotalCheckCredentialsTime()
   */
  public long getTotalCheckCredentialsTime() {

    if (mCheckCredentialsCount == 0) return (-1);
    return mCheckCredentialsTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getMinCheckCredentialsTime()
   */
  public long getMinCheckCredentialsTime() {

    if (mCheckCredentialsCount == 0) return (-1);
    return mCheckCredentialsMinTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getAverageDeletePrincipalTime()
   */
  public double getAverageDeletePrincipalTime() {

    if (mDeleteCount == 0) return (-1);
    return (double) mDeleteTime / mDeleteCount;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getMinDeletePrincipalTime()
   */
  public long getMinDeletePrincipalTime() {

    if (mDeleteCount == 0) return (-1);
    return mDeleteMinTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getMaxDeletePrincipalTime()
   */
  public long getMaxDeletePrincipalTime() {

    if (mDeleteCount == 0) return (-1);
    return mDeleteMaxTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getDeletePrincipalCounter()
   */
  public long getDeletePrincipalCounter() {

    return mDeleteCount;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getTotalDeletePrincipalTime()
   */
  public long getTotalDeletePrincipalTime() {

    if (mDeleteCount == 0) return (-1);
    return mDeleteTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getAverageUpdatePrincipalTime()
   */
  public double getAverageUpdatePrincipalTime() {

    if (mUpdateCount == 0) return (-1);
    return (double) mUpdateTime / mUpdateCount;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getMaxUpdatePrincipalTime()
   */
  public long getMaxUpdatePrincipalTime() {

    if (mUpdateCount == 0) return (-1);
    return mUpdateMaxTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getUpdatePrincipalCounter()
   */
  public long getUpdatePrincipalCounter() {

    return mUpdateCount;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getTotalUpdatePrincipalTime()
   */
  public long getTotalUpdatePrincipalTime() {

    if (mUpdateCount == 0) return (-1);
    return mUpdateTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getMinUpdatePrincipalTime()
   */
  public long getMinUpdatePrincipalTime() {

    if (mUpdateCount == 0) return (-1);
    return mUpdateMinTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getDataSourceID()
   */
  public String getDataSourceID() {

    // The checked PersistenceException is wrapped in UMRuntimeException, so this getter declares
    // no checked exception to its callers.
    try {
      return (mDataSource.getId());
    }
    catch (PersistenceException pex) {
      throw (new UMRuntimeException(pex));
    }
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getDisplayName()
   */
  public String getDisplayName() {

    return mDisplayName;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getDisplayName(Locale)
   */
  public String getDisplayName(Locale locale) {
    // The locale-specific name from the data source wins. The name given at construction is used
    // only when the data source returns null for this locale.
    String displayName = mDataSource.getDisplayName(locale);
    if (displayName == null) {
      displayName = getDisplayName();
    }
    return displayName;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#isUsedForCheckingCredentials()
   */
  public boolean isUsedForCheckingCredentials() {

    return mUsedForCeckingCredentials;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getClassName()
   */
  public String getClassName() {

    return mImplementationClass;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#isReadonly()
   */
  public boolean isReadonly() {

    return mIsReadonly;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#isPrimary()
   */
  public boolean isPrimary() {

    return mIsPrimary;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getAverageGetDirectParentsTime()
   */
  public double getAverageGetDirectParentsTime() {
    // Divides by the number of principals, giving the mean time per principal across all recorded
    // calls.
    if (mGetDirectParentsCount == 0) return (-1);
    return (double) mGetDirectParentsTime / mGetDirectParentsCount;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getMaxGetDirectParentsTime()
   */
  public long getMaxGetDirectParentsTime() {
    // The max and min below are per-call averages per principal, as recorded by
    // addGetDirectParentsTime.
    if (mGetDirectParentsCount == 0) return (-1);
    return mGetDirectParentsMaxTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getGetDirectParentsCounter()
   */
  public long getGetDirectParentsCounter() {
    return mGetDirectParentsCount;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getTotalGetDirectParentsTime()
   */
  public long getTotalGetDirectParentsTime() {
    if (mGetDirectParentsCount == 0) return(-1);
    return mGetDirectParentsTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getMinGetDirectParentsTime()
   */
  public long getMinGetDirectParentsTime() {
    if (mGetDirectParentsCount == 0) return(-1);
    return mGetDirectParentsMinTime;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#setProperty(java.lang.String, java.lang.Object)
   */
  public void setProperty(String key, Object value) throws PersistenceException {
    // Properties live on the data source itself. This object only forwards reads and writes and
    // keeps no copy of them.
    mDataSource.setProperty(key, value);
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getProperty(java.lang.String)
   */
  public Object getProperty(String key) throws PersistenceException {
    return mDataSource.getProperty(key);
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#isActive()
   */
  public boolean isActive() {
    // A failure reading the state surfaces as UMRuntimeException and is not reported as inactive.
    try {
      return mDataSource.isActive();
    }
    catch (PersistenceException pex) {
      throw (new UMRuntimeException(pex));
    }
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#isLogonActive()
   */
  public boolean isLogonActive() throws PersistenceException {
    // A PersistenceException from the data source is rethrown as the unchecked UMRuntimeException,
    // so the declared checked exception is never thrown from here.
    try {
      return mDataSource.isLogonActive();
    }
    catch (PersistenceException pex) {
      throw (new UMRuntimeException(pex));
    }
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#getDataSourceSpecificLogonId(java.lang.String)
   */
  public String getDataSourceSpecificLogonId(String logonid) throws PersistenceException {
    StringBuffer result;
    String tenant;

    // Global data sources receive the logon ID unchanged. Only non-global ones may get a tenant
    // prefix.
    if (isGlobal() == false) {
      // A null first element means the logon ID carries no tenant part yet, so the data source's
      // tenant is prepended. IDs that already name a tenant are returned as given.
      String parts[] = TenantFactory.splitClientId(logonid);
      if (parts[0] == null) {
        tenant = DataSourceFactory.getInstance().getTenantIdForAdapter(getDataSourceID());
        // If no tenant is known for this data source, the logon ID is returned unchanged.
        if (tenant != null) {
          // The buffer is sized for tenant, separator and logon ID exactly. For example, tenant
          // "T1" and logon ID "jdoe" need 2 + 1 + 4 = 7 chars and yield "T1\jdoe".
          result = new StringBuffer(tenant.length() + 1 + logonid.length());
          result.append(tenant).append('\\').append(logonid);
          return result.toString();
        }
      }
    }
    return logonid;
  }

  /*
   * (non-Javadoc)
   * @see com.sap.security.core.persistence.datasource.IDataSourceMetaData#isResponsibleFor(java.lang.String, java.lang.String, java.lang.String)
   */
  public boolean isResponsibleFor(String uniqueID, String namespace, String attribute) throws PersistenceException {
    // The data source must be a DataSourceBaseImplementation. Any other IDataSource makes this
    // cast throw ClassCastException.
    return (((DataSourceBaseImplementation)mDataSource).feelsResponsible(uniqueID, namespace, attribute));
  }

}
