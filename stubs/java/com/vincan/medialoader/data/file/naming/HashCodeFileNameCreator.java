/*
 * Stand-in for the MediaLoader library's hash-code file naming (com.vincan:medialoader), which no
 * registry here serves: a cached file is named after the hash code of its url.
 */
package com.vincan.medialoader.data.file.naming;

public class HashCodeFileNameCreator implements FileNameCreator {

    @Override
    public String create(String url) {
        return String.valueOf(url.hashCode());
    }
}
