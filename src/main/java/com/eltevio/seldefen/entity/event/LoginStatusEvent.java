/*
 * Event carrying a login-related action string, with REGISTER_EVENT as one predefined action
 * value.
 */
package com.eltevio.seldefen.entity.event;

/**
 * 登录后状态的event
 */

public class LoginStatusEvent {
    public static final String REGISTER_EVENT = "register_event";
    public  LoginStatusEvent(){}
    public LoginStatusEvent(String action){
        this.action = action;
    }
    public String action;
}
