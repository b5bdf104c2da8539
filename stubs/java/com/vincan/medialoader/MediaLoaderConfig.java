/*
 * Stand-in for the MediaLoader library's configuration (com.vincan:medialoader), which no registry
 * here serves. Only the builder calls the project makes.
 */
package com.vincan.medialoader;

import android.content.Context;

import com.vincan.medialoader.data.file.naming.FileNameCreator;
import com.vincan.medialoader.data.file.naming.HashCodeFileNameCreator;

import java.io.File;

public class MediaLoaderConfig {

    final File cacheRootDir;
    final FileNameCreator fileNameCreator;

    MediaLoaderConfig(Builder builder) {
        this.cacheRootDir = builder.cacheRootDir;
        this.fileNameCreator = builder.fileNameCreator;
    }

    public static class Builder {
        private File cacheRootDir;
        private FileNameCreator fileNameCreator = new HashCodeFileNameCreator();

        public Builder(Context context) {
            this.cacheRootDir = DefaultConfigFactory.createCacheRootDir(context, "medialoader");
        }

        public Builder cacheRootDir(File dir) {
            this.cacheRootDir = dir;
            return this;
        }

        public Builder cacheFileNameGenerator(FileNameCreator creator) {
            this.fileNameCreator = creator;
            return this;
        }

        /**
         * This and the four setters below ignore their argument; the library uses them to limit
         * the cache and size its download threads.
         */
        public Builder maxCacheFilesCount(int count) {
            return this;
        }

        public Builder maxCacheFilesSize(long bytes) {
            return this;
        }

        public Builder maxCacheFileTimeLimit(long seconds) {
            return this;
        }

        public Builder downloadThreadPoolSize(int size) {
            return this;
        }

        public Builder downloadThreadPriority(int priority) {
            return this;
        }

        public MediaLoaderConfig build() {
            return new MediaLoaderConfig(this);
        }
    }
}
