// Stand-in for a licence check: the software FRU is never supported.
package com.velvera.ipmi;

public class IPMISoftwareFRUCommand {
    public enum Type { Legacy, NotSupported }

    public IPMISoftwareFRUCommand(IPMIInterface ipmi) { }

    public Type getActivationType() { return Type.NotSupported; }
}
