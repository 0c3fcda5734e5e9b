package com.garridor.material.facade.api;

import com.garridor.common.model.PageBean;
import com.garridor.common.util.result.Result;
import com.garridor.material.facade.request.ElementResourcePageRequest;
import com.garridor.material.facade.response.ElementResourceResponse;

/**
 * Stand-in for the material service's Dubbo API (not part of this product).
 */
public interface ElementResourceFacade {
    Result<PageBean<ElementResourceResponse>> queryPageElementResource(ElementResourcePageRequest request);
}
