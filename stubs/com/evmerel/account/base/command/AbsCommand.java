/*
 * Stand-in for the account SDK's com.evmerel.account.base.command.AbsCommand, which is not part
 * of this build (the account SDK talks to the maker's account app, which does not exist off the
 * device). The base of the commands sent to the account app.
 */
package com.evmerel.account.base.command;

public abstract class AbsCommand {
}
