// Stand-in for Google Play services' Google+ Person.
package com.google.android.gms.plus.model.people;

public class Person {
    private final String mDisplayName, mId;
    private final Image mImage;

    public Person(String displayName, String id, String imageUrl) {
        mDisplayName = displayName;
        mId = id;
        mImage = new Image(imageUrl);
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getId() {
        return mId;
    }

    public Image getImage() {
        return mImage;
    }

    public static class Image {
        private final String mUrl;

        Image(String url) {
            mUrl = url;
        }

        public String getUrl() {
            return mUrl;
        }
    }
}
