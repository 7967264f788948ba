/*
 * Named group that wraps a list of FriendInfo entries; add, remove and getChild pass straight
 * through to that list.
 */
package com.eltevio.seldefen.entity;

import java.util.List;

/**
 * 组数据
 */
public class GroupFriend {
    private String groupName;

    private List<FriendInfo> friendInfos;

    /**
     * Leaves the list null, so add, remove and getChild throw until setFriendInfos supplies one.
     * Only getChildSize handles null, returning 0.
     */
    public GroupFriend() {
    }

    /**
     * Keeps the given list itself, so later changes through either reference are shared.
     */
    public GroupFriend(String groupName, List<FriendInfo> friendInfos) {
        super();
        this.groupName = groupName;
        this.friendInfos = friendInfos;
    }

    public void add(FriendInfo friendInfo) {
        friendInfos.add(friendInfo);
    }

    public void remove(FriendInfo friendInfo) {
        friendInfos.remove(friendInfo);
    }

    /**
     * Removes by position. Called with a FriendInfo argument, the other overload removes the first
     * equal entry instead.
     */
    public void remove(int index) {
        friendInfos.remove(index);
    }

    public int getChildSize() {
        return friendInfos != null ? friendInfos.size() : 0;
    }

    public FriendInfo getChild(int index) {
        return friendInfos.get(index);
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<FriendInfo> getFriendInfos() {
        return friendInfos;
    }

    public void setFriendInfos(List<FriendInfo> friendInfos) {
        this.friendInfos = friendInfos;
    }
}
