package com.ixmerel.tools.http.entity;

import com.ixmerel.tools.http.callback.RequestCallBackHandler;

/**
 * When using a upload entity, we usually want to know the progress of data written.
 * This interface is used to set that call-back-handler.
 */
public interface UploadEntity {
    /**
     * Receives progress updates while the entity writes its data.
     */
    public void setCallBackHandler(RequestCallBackHandler callBackHandler);
}
