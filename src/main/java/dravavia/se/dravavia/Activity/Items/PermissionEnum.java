/*
 * Permission keys whose toString yields a fixed GUID string rather than the constant name; name()
 * still returns the constant's identifier.
 */
package dravavia.se.dravavia.Activity.Items;

public enum PermissionEnum {
    CheckPermissions {
        @Override
        public String toString() {
            return "6309C82F-7D44-43A1-8668-F664BF1D0305";
        }
    },
    ShowRSSIBatteryInOverview{
        @Override
        public String toString() {
            return "E1FF8026-5F64-4447-AC6B-93DDF38A9D99";
        }
    }
}
