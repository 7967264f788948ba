/*
 * Event object pairing an Event action with an optional string value; the one-argument constructor
 * leaves value null. Actions cover registration and login outcomes, cancelled login, bottom
 * indicator clicks and hot category clicks.
 */
package com.seldefen.app.event;

public class LoginStatusEvent {
    public Event action;
    public String value;

    public enum Event {
        REGISTER_SUCCESS,
        REGISTER_FAILED,
        //登录成功, 登录失败不会跳转
        LOGIN_SUCCESS,
        //登录失败, 仅仅用于回调
        LOGIN_FAILED,
        //取消登录, 用户取消登录
        LOGIN_CANCEL,
        //底部指示, 跳转到指定页面
        BOTTOM_INDICATOR_CLICKED,
        //主页热门分类标签
        HOT_CATEGORY_CLICKED
    }

    public LoginStatusEvent(Event action) {
        this.action = action;
    }

    public LoginStatusEvent(Event action, String value) {
        this.action = action;
        this.value = value;
    }
}
