/*
 * Callbacks keyed by permission name and request code: one for an explanation step, and one that
 * reports whether the permission was granted.
 */
package net.meltarel.id.tools;

public interface IToolsPermission
{

  public void permissionExplain(String permission,
                                int requestcode);


  public void permissionResult(String permission,
                               int requestcode,
                               boolean granted);

}
