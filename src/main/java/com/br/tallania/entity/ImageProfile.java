package com.br.tallania.entity;

import com.tallania.profileimages.ImageGallery;

/**
 * An image of a profile on the server. It is the gallery's ImageGallery under the name the
 * profile uses; JSON keys: img, thumb, md5, needEval, index (and needUpload, always false).
 */
public class ImageProfile extends ImageGallery {

    private static final long serialVersionUID = 1L;

    public ImageProfile() {
    }

    public ImageProfile(String img, String thumb, String md5, boolean needEval, int index) {
        super(img, thumb, md5, needEval, index);
    }
}
