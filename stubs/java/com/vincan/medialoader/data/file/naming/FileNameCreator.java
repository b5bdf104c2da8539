/*
 * Stand-in for the MediaLoader library's cache-file naming (com.vincan:medialoader), which no
 * registry here serves.
 */
package com.vincan.medialoader.data.file.naming;

public interface FileNameCreator {

    String create(String url);
}
