/*
 * Serves only the data-center list. It fetches the list through CommonDS.fetch, parses it and
 * saves it to the database; when the fetch fails it answers with the saved copy instead.
 */
package fm.qingting.kadai.qtradio.data;

import org.json.JSONObject;

import java.util.Map;

import fm.qingting.framework.data.DataError;
import fm.qingting.framework.data.IDataSource;
import fm.qingting.framework.data.Result;
import fm.qingting.kadai.qtradio.model.DataCenter;

/**
 * The data-center list: fetched from the server and kept in the database, which answers when the
 * server cannot.
 */
public class DataCentersDS implements IDataSource {
    private static DataCentersDS sInstance;

    public static synchronized DataCentersDS getInstance() {
        if (sInstance == null) {
            sInstance = new DataCentersDS();
        }
        return sInstance;
    }

    @Override
    public boolean isSupported(String type) {
        return type.equals("get_datacenter_list");
    }

    @Override
    public Result doRequest(String type, Map<String, Object> params) {
        // fetch is called directly because CommonDS.isSupported refuses this type, and fetch
        // itself doesn't check it.
        Result answer = CommonDS.getInstance().fetch(type, params);
        DataCenter center = new DataCenter();
        if (answer.getSuccess()) {
            try {
                center = DataCenter.fromJson(new JSONObject((String) answer.getData()));
                // Saved only after the answer parses.
                center.saveToDB();
                return Result.success(center);
            } catch (Exception e) {
                // A parse or save error returns DATA_ERROR without falling back to the saved copy.
                return Result.failure(DataError.DATA_ERROR.getCode());
            }
        }
        // Reached on any fetch failure, such as a timeout or a 304. If the saved map is empty, the
        // fetch's own failure is returned, so the caller sees its status or code.
        center.restoreFromDB();
        return center.mapDataCenter.isEmpty() ? answer : Result.success(center);
    }
}
