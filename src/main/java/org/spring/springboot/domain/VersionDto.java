/*
 * Read-only upgrade description whose fields are all strings. Callers must parse file_size and
 * interpret force_update themselves.
 */
package org.spring.springboot.domain;

/**
 * 版本升级信息
 */
public class VersionDto {
    private String version_name;
    private String download_url;
    private String file_size;
    private String force_update;
    private String content;

    public String getVersion_name() {
        return version_name;
    }

    public String getDownload_url() {
        return download_url;
    }

    public String getFile_size() {
        return file_size;
    }

    public String getForce_update() {
        return force_update;
    }

    public String getContent() {
        return content;
    }
}
