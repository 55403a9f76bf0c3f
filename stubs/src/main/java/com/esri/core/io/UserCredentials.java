// Stand-in for the map SDK's UserCredentials: a user name and password, sent as HTTP basic authentication.
package com.esri.core.io;

import java.io.Serializable;

public class UserCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userName;
    private String password;

    public void setUserAccount(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public UserCredentials getCopy() {
        UserCredentials copy = new UserCredentials();
        copy.setUserAccount(userName, password);
        return copy;
    }
}
