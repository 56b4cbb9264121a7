package com.pelvilor.lyricslibrary.Models.ElasticSearch;

import com.google.gson.annotations.SerializedName;

/**
 * The root of an index search response; its "hits" object holds the list of hits.
 */
public class HitsObject {

    @SerializedName("hits")
    private HitsList list;

    public HitsList getList() {
        return list;
    }
}
