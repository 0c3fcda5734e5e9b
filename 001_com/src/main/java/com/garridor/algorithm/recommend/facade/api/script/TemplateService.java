package com.garridor.algorithm.recommend.facade.api.script;

import com.garridor.common.util.result.Result;

/**
 * Builds a template protocol from a movie that can take presets directly.
 */
public interface TemplateService {
    /**
     * 从可以直接配预置的movie生成模板协议
     * @param name      guid
     * @param jsonStr   生成图对象
     * @return          模板生成的reocrdId
     */
    Result<String> templateService(String name, String jsonStr);
}
