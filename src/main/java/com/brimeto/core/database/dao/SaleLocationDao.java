/*
 * Saves sale locations together with their location, manager and gallery child rows, each through
 * the DAO that DatabaseHelper returns for it. Create and update first write every non-null child,
 * keyed by the parent's id, and then write the parent row. Delete removes the non-null children
 * before the parent. createOrUpdate chooses between the overridden create and update, so children
 * are written on both paths. Two private helpers remove or write the link rows between a sale
 * location and its pickup locations.
 */
package com.brimeto.core.database.dao;

import android.os.Build;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.brimeto.core.data.salelocation.SaleLocation;
import com.brimeto.core.data.support.PickupInSaleLocation;
import com.brimeto.core.database.DatabaseHelper;
import com.brimeto.core.database.LocationDao;

import java.sql.SQLException;
import java.util.Collection;

public class SaleLocationDao extends RuntimeExceptionDao<SaleLocation, String> {

    public SaleLocationDao(Dao<SaleLocation, String> dao) {
        super(dao);
    }

    /**
     * Children go first, and only the ones that are set; the returned count covers the sale
     * location row alone.
     */
    @Override
    public int delete(SaleLocation saleLocation) {
        // delete children
        if (saleLocation.location != null) {
            DatabaseHelper.getDAO(LocationDao.class).delete(saleLocation.location);
        }
        if (saleLocation.manager != null) {
            DatabaseHelper.getDAO(ManagerDao.class).delete(saleLocation.manager);
        }
        if (saleLocation.gallery != null) {
            DatabaseHelper.getDAO(SaleLocationGalleryDao.class).delete(saleLocation.gallery);
        }

        return super.delete(saleLocation);
    }

    @Override
    public int update(SaleLocation saleLocation) {
        // Each child shares its primary key with the sale location, so copying the id ties the two
        // rows together. createOrUpdate inserts the child when no row has that id yet and updates
        // it otherwise.
        if (saleLocation.location != null) {
            // create holder
            LocationDao locationDao = DatabaseHelper.getDAO(LocationDao.class);
            saleLocation.location.id = saleLocation.id;
            locationDao.createOrUpdate(saleLocation.location);
        }
        if (saleLocation.manager != null) {
            // create holder
            ManagerDao managerDao = DatabaseHelper.getDAO(ManagerDao.class);
            saleLocation.manager.id = saleLocation.id;
            managerDao.createOrUpdate(saleLocation.manager);
        }
        if (saleLocation.gallery != null) {
            // create holder
            SaleLocationGalleryDao saleLocationGalleryDao = DatabaseHelper.getDAO(SaleLocationGalleryDao.class);
            saleLocation.gallery.id = saleLocation.id;
            saleLocationGalleryDao.createOrUpdate(saleLocation.gallery);
        }

        // The parent row is written only after all its children are stored, and the result counts
        // the parent row only.
        return super.update(saleLocation);
    }

    @Override
    public int create(SaleLocation saleLocation) {
        // A null sale location writes nothing and reports zero rows.
        if (saleLocation == null) return 0;

        if (saleLocation.location != null) {
            // create holder
            LocationDao locationDao = DatabaseHelper.getDAO(LocationDao.class);
            // Same id-sharing step as in update, done before the parent insert so the children
            // exist when the parent row does.
            saleLocation.location.id = saleLocation.id;
            locationDao.createOrUpdate(saleLocation.location);
        }

        if (saleLocation.manager != null) {
            // create holder
            ManagerDao managerDao = DatabaseHelper.getDAO(ManagerDao.class);
            saleLocation.manager.id = saleLocation.id;
            managerDao.createOrUpdate(saleLocation.manager);
        }

        if (saleLocation.gallery != null) {
            // create holder
            SaleLocationGalleryDao saleLocationGalleryDao = DatabaseHelper.getDAO(SaleLocationGalleryDao.class);
            saleLocation.gallery.id = saleLocation.id;
            saleLocationGalleryDao.createOrUpdate(saleLocation.gallery);
        }

        return super.create(saleLocation);
    }

    @Override
    public Dao.CreateOrUpdateStatus createOrUpdate(SaleLocation saleLocation) {
        // Null input gives a status of neither created nor updated, with zero rows.
        if (saleLocation == null) return new Dao.CreateOrUpdateStatus(false, false, 0);

        String id = extractId(saleLocation);
        // A null id or an id with no row leads to create; otherwise update. For example, a new
        // location with id "s1" that is not yet stored is created together with its children.
        if ((id == null) || (!idExists(id))) {
            int create = create(saleLocation);
            return new Dao.CreateOrUpdateStatus(true, false, create);
        } else {
            int update = update(saleLocation);
            return new Dao.CreateOrUpdateStatus(false, true, update);
        }
    }

    @Override
    public int deleteIds(Collection<String> ids) {
        // A null collection deletes nothing. Otherwise each id is deleted on its own through
        // deleteById, and the size of the collection is returned, not the number of rows actually
        // removed.
        if (ids == null) return 0;

        for (String id : ids) {
            deleteById(id);
        }

        return ids.size();
    }

    /**
     * Removes every pickup link row whose saleLocation_id matches. An SQL failure is printed and
     * swallowed, so the caller carries on.
     */
    private void deletePickupLocations(String saleLocationId) {
        DeleteBuilder deleteBuilder =
                DatabaseHelper.getDAO(PickupInSaleLocationDao.class).deleteBuilder();

        try {
            Where where = deleteBuilder.where();
            where.eq("saleLocation_id", saleLocationId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void createPickupLocations(SaleLocation saleLocation) {
        PickupLocationDao pickupLocationDao = DatabaseHelper.getDAO(PickupLocationDao.class);
        PickupInSaleLocationDao pickupInSaleLocationDao = DatabaseHelper.getDAO(PickupInSaleLocationDao.class);

        if (saleLocation.pickupInSaleLocations != null) {
            int size = saleLocation.pickupInSaleLocations.size();

            // On API level 16 and above, all rows go into two batched INSERT OR REPLACE
            // statements. Older platforms write each pickup location and link one by one through
            // the DAOs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { //android 4.1

                int i = 0;
                String in_location = "";
                String pickup_location = "";
                for (PickupInSaleLocation location : saleLocation.pickupInSaleLocations) {
                    // Appends one "(id, saleLocation_id, pickupLocation_id)" tuple with a trailing
                    // comma. For two links this builds "(…),(…)," before the final trim.
                    in_location += "('" + location.id + "', '" + location.saleLocation.id + "', '" + location.pickupLocation.id + "'),";
                    int isOpen = 0;

                    // The boolean is stored as the integer 1 or 0 in the isActive column.
                    if (location.pickupLocation.isActive)
                        isOpen = 1;
                    else
                        isOpen = 0;

                    // Single quotes in the text fields are doubled, so a title such as O'Neil
                    // becomes 'O''Neil' inside the SQL literal. Latitude and longitude are
                    // inserted unquoted, as numbers.
                    pickup_location += "('" + location.pickupLocation.id + "','" + location.pickupLocation.title.replaceAll("'", "''") + "'," + isOpen  + ",'" +
                            location.pickupLocation.cityName.replaceAll("'", "''") + "','" +
                            location.pickupLocation.address.replaceAll("'", "''") + "', " +
                            location.pickupLocation.latitude + "," +
                            location.pickupLocation.longitude + ",'" +
                            location.pickupLocation.subwayStationsNames.replaceAll("'", "''") + "'),";

                    // The statements run only on the last element, once every tuple has been
                    // appended. An empty collection never reaches this branch, so no SQL is
                    // issued.
                    if (i == size - 1) {

                        // Drops the trailing comma left by the last tuple so the VALUES list is
                        // well formed.
                        pickup_location = pickup_location.substring(0, pickup_location.length() - 1);
                        in_location = in_location.substring(0, in_location.length() - 1);

                        String q = "INSERT OR REPLACE INTO pickuplocation (id, title, isActive, cityName, address, latitude, longitude, subwayStationsNames) VALUES"
                                + pickup_location;
                        // Pickup locations are written before the link rows that refer to them.
                        pickupLocationDao.queryRaw(q);

                        q = "INSERT OR REPLACE INTO pickupinsalelocation (id, saleLocation_id, pickupLocation_id) VALUES "
                                + in_location;
                        pickupInSaleLocationDao.queryRaw(q);
                    }
                    i++;
                }

            } else {

                for (PickupInSaleLocation location : saleLocation.pickupInSaleLocations) {
                    pickupLocationDao.createOrUpdate(location.pickupLocation);
                    pickupInSaleLocationDao.createOrUpdate(location);
                }

            }
        }
    }
}
