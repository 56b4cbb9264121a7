package com.pelvilor.lyricslibrary.Module;

import com.pelvilor.lyricslibrary.Models.AUDDSearch.AUDDSearchCallBack;
import com.pelvilor.lyricslibrary.Models.ElasticSearch.HitsObject;
import com.pelvilor.lyricslibrary.Models.SearchLyrics;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The three HTTP services: the online library's lyrics index, AudD's lyric search and the web
 * lyric lookup by artist and title.
 */
public interface ApiInterface {

    @GET("lyrics/_search")
    Call<HitsObject> getElasticSearchLyrics(@HeaderMap Map<String, String> headers,
                                            @Query("size") int size,
                                            @Query("default_operator") String defaultOperator,
                                            @Query("q") String q);

    @GET("findLyrics/")
    Call<AUDDSearchCallBack> getAUDDLyrics(@Query("q") String q);

    @GET("api/find/{artist}/{title}")
    Call<SearchLyrics> getLyrics(@Path("artist") String artist, @Path("title") String title);
}
