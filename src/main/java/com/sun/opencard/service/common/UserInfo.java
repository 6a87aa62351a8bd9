/*
 * Holds a user's name, uid and application type as mutable strings; setUserInfo copies all three
 * from another instance.
 */
package com.sun.opencard.service.common;

public class UserInfo {
 private String  	name;
 private String  	uid;
 private String  	appType ;

 // constructor
 public  UserInfo() {
  // Only appType gets a value here; name and uid stay null.
  appType = new String( "default" );	
 }


 public UserInfo( String name, String uid, String appType )
 {
  this.name = name;
  this.uid = uid;
  this.appType = appType;
 }


 public String	getAppType()
 {
  return appType;
 }


 public String   	getName()
 {
  return name;
 }

 public String	 	getUID()
 {
  return uid;
 }

 public UserInfo	getUserInfo()
 {
  // Returns this same object, not a copy, so changes made through it reach the original.
  return this;
 }

 public void		setAppType( String appType )
 {
  this.appType = appType;
 }

 public void 		setName( String name )
 {
  this.name = name;
 }

 public void    	setUID( String uid )
 {
  this.uid = uid;
 }

 // copy all fields from another instance
 public void		setUserInfo( UserInfo info )
 {
  this.setName( info.getName() );
  this.setUID( info.getUID() );
  this.setAppType( info.getAppType() );
 }
}
