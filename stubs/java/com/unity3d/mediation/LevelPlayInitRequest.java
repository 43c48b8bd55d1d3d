// Stand-in for Unity LevelPlay's init request.
package com.unity3d.mediation;

public class LevelPlayInitRequest {
    public static class Builder {
        /**
         * App key and user ID are dropped here.
         */
        public Builder(String appKey) {
        }

        public Builder withUserId(String userId) {
            return this;
        }

        public LevelPlayInitRequest build() {
            return new LevelPlayInitRequest();
        }
    }
}
