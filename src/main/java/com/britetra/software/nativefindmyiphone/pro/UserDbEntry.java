/*
 * Plain holder for one stored account: username, password, partition, account type and alias, each
 * reached through its own getter and setter. The two-argument constructor sets only the username
 * and the account type, leaving the password, partition and alias null until their setters are
 * called; the empty constructor leaves every field null.
 */
package com.britetra.software.nativefindmyiphone.pro;

public class UserDbEntry {
    public UserDbEntry() {

    }
    public UserDbEntry(String user,String at) {
        this.username = user;
        this.accountType = at;
    }

    private String username;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getIcloudPartition() {
        return icloudPartition;
    }

    public void setIcloudPartition(String icloudPartition) {
        this.icloudPartition = icloudPartition;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    private String password;
    private String icloudPartition;
    private String accountType;
    private String alias;
}
