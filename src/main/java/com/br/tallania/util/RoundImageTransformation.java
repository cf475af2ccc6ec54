package com.br.tallania.util;

import com.squareup.picasso.Transformation;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

/**
 * The shared Picasso transformation that crops avatars to a circle.
 */
public class RoundImageTransformation {

    private static final Transformation INSTANCE = new CropCircleTransformation();

    public static Transformation getInstance() {
        return INSTANCE;
    }
}
