/*
 * Plain data holder that pairs an integer status with a name and a url, each read and written
 * through its own getter and setter.
 */
package com.vivo.tipssdk.data.bean;

public class TipsBean {
    private int status;
    private String name;
    private String url;
    public String getName(){
        return this.name;
    }
    public void setStatus(int status){this.status=status;}

    public void setName(String name){this.name=name;}

    public int getStatus(){
        return this.status;
    }
    public void setUrl(String url){this.url=url;}
    public String getUrl(){return this.url;}
}
