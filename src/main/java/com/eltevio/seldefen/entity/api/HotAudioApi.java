/*
 * Read-only reply with ret, msg and a list of voice posts. It has getters only, and getList
 * returns the held reference, not a copy.
 */
package com.eltevio.seldefen.entity.api;

import com.eltevio.seldefen.entity.AudioInfo;
import java.util.List;

/**
 * Reply of get_hots_audios_url: voice posts.
 */
public class HotAudioApi {
    private boolean ret;
    private String msg;
    private List<AudioInfo> list;

    public boolean isRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public List<AudioInfo> getList() {
        return list;
    }
}
