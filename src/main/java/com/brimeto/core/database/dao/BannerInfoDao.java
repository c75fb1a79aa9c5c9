/*
 * Typed wrapper around an ORMLite Dao for BannerInfo rows with String ids, rethrowing SQL errors
 * unchecked.
 */
package com.brimeto.core.database.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.brimeto.core.data.promo.BannerInfo;

public class BannerInfoDao extends RuntimeExceptionDao<BannerInfo, String> {

    public BannerInfoDao(Dao<BannerInfo, String> banners) {
        super(banners);
    }
}
