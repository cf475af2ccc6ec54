package com.br.tallania.util;

import com.br.tallania.MyApplication;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

/**
 * One Picasso with a memory cache of a quarter of the app's heap, for chat images and avatars.
 */
public class PicassoBigCache {

    private static PicassoBigCache instance;

    private final Picasso picasso;

    private PicassoBigCache() {
        picasso = new Picasso.Builder(MyApplication.getAppContext())
                .memoryCache(new LruCache((int) Math.min(Runtime.getRuntime().maxMemory() / 4, Integer.MAX_VALUE)))
                .build();
    }

    public static synchronized PicassoBigCache getInstance() {
        if (instance == null) {
            instance = new PicassoBigCache();
        }
        return instance;
    }

    public Picasso getPicassoBigCache() {
        return picasso;
    }
}
