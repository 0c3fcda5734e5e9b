/*
 * Locates files on disk or on the classpath and opens or lists them. A path starting with / is
 * treated as a disk file and anything else as a classpath resource. getReader throws on a bad or
 * missing path, while getPath returns empty text. The two listing methods return plain names: one
 * reads a classpath resource line by line, and the other resolves a Spring resource pattern.
 */
package com.garridor.algorithm.util;

import com.garridor.algorithm.kernel.Planner;
import com.garridor.common.util.exception.BizException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class FileUtilities {
    private static final Logger log = LoggerFactory.getLogger(Planner.class);

    public static Reader getReader(String path) throws BizException, FileNotFoundException {
        Reader reader;
        // Null and empty paths are refused before any lookup.
        if (StringUtils.isEmpty(path)) {
            throw new BizException(500, "Invalid parameters path=" + path);
        }
        // The caller owns the returned reader and must close it; both branches decode with the
        // platform default charset.
        if (path.startsWith("/")) {
            // look for file on disk
            reader = new FileReader(path);
        } else {
            // look for file inside jar
            InputStream resourceAsStream = FileUtilities.class.getClassLoader().getResourceAsStream(path);
            // A missing classpath resource raises BizException, while a missing disk file raises
            // FileNotFoundException from FileReader.
            if (resourceAsStream == null) {
                throw new BizException(500, "Failed create InputStream for file " + path);
            }
            reader = new InputStreamReader(resourceAsStream);
        }
        return reader;
    }

    @NonNull
    public static String getPath(String path) {
        String result = "";
        if (StringUtils.isEmpty(path)) {
            log.error("Invalid parameters path={}", path);
            return result;
        }
        if (path.startsWith("/")) {
            result = new File(path).getAbsolutePath();
        } else {
            URL resource = FileUtilities.class.getClassLoader().getResource(path);
            if (resource != null) {
                // This is the URL's path part, still percent-encoded, so a space in a name comes
                // back as %20.
                result = resource.getPath();
            }
        }
        return result;
    }

    public static List<String> getResourceFiles(String path, Predicate<String> filter) throws IOException {

        List<String> filenames = new ArrayList<>();

        // Opened before the try block, so a missing resource throws IOException naming the path.
        InputStream stream = FileUtilities.class.getClassLoader().getResourceAsStream(path);
        if (stream == null) {
            throw new IOException("Resource not found on classpath: " + path);
        }
        try (
                InputStream in = stream;
                BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
            log.error("getResourceFiles for path: {}", path);
            String resource;

            while ((resource = br.readLine()) != null) {
                log.error("path: {}, resource: {}", path, resource);
                // Each line counts as one entry name, and a null filter keeps every line.
                if (filter != null && !filter.test(resource)) {
                    continue;
                }
                filenames.add(resource);
            }
        }

        return filenames;
    }

    public static List<String> getResourceFilesWithPattern(String path, String pattern)
            throws IOException {
        List<String> filenames = new ArrayList<>();
        try {
            PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
            // The pattern is appended with no separator, as in classpath*:conf/ plus *.json; only
            // file names, not full paths, are collected.
            Resource[] dirResource = resolver.getResources(path + pattern);
            log.error("getResourceFiles size: {}", dirResource.length);
            for (Resource fileResource : dirResource) {
                filenames.add(fileResource.getFilename());
                log.error("getResourceFiles filename: {}", fileResource.getFilename());
            }
        } catch (Exception e) {
            // resolution failures yield the names collected so far
        }

        return filenames;
    }
}
