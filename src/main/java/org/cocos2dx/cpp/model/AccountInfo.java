/*
 * Holds an account and group ID pair, written out as JSON by toString.
 */
package org.cocos2dx.cpp.model;

import com.google.gson.Gson;

public class AccountInfo {
    public String accountId = "";
    public String groupId = "";

    @Override
    public String toString(){
        return new Gson().toJson(this);
    }
}
