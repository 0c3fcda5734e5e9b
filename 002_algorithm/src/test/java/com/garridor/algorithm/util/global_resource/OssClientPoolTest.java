package com.garridor.algorithm.util.global_resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;

import com.garridor.common.util.exception.BizException;
import com.google.gson.JsonPrimitive;

import org.junit.jupiter.api.Test;

/** The pool routes an object URL to the client of its region; URLs it cannot route are refused. */
class OssClientPoolTest {
    @Test
    void refusesUrlsItCannotRoute() throws Exception {
        OssClientPool pool = new OssClientPool();
        assertEquals(0, pool.initialize(new JsonPrimitive("conf/oss/pool/")));
        // no bucket label in the host, no object path, and a region without a client
        for (String url : new String[]{"https://127.0.0.1:19443/scripts/1.json", "https://bucket.127.0.0.1:19443/",
                "https://bucket.oss-cn-test.example.com/scripts/1.json"}) {
            BizException refused = assertThrows(BizException.class, () -> pool.getContentByUrl(new URL(url)), url);
            assertEquals(500, refused.getCode(), url);
        }
    }
}
