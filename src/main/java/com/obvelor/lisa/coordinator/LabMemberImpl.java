/*
 * Holds a lab member's name, address, port, app id and readiness flag, and builds a broker client
 * to reach the server it stands for. getStatus relies on isLisaServerRunning, which pings the
 * client from getMemberClient. getMemberClient only yields a client when the app id is 1, 2 or 8
 * and setLisaServerReady(true) has been called. It asks the broker for the member's service name
 * first and falls back to a lookup by server interface type. Equality and hashing use only name
 * and IP.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.net.BrokerServicesClient;
import com.obvelor.lisa.net.ClientBase;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;

import java.rmi.RemoteException;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A member of a lab.
 * Provides some utility methods to help work with the LISA server it
 * represents.
 */
public class LabMemberImpl implements LabMember {

    private static final long serialVersionUID = 1L;

    private String _name;
    private String _ip;
    /**
     * Starts at 6, for which getStatus reports Running without any network contact and
     * getMemberClient returns null.
     */
    private int    appId = 6;
    private boolean _isReady = false;
    private ServiceName _serviceName;
    /**
     * Read once when the class loads, in seconds with a default of 8, and multiplied by 1000
     * before being passed to the broker client; a non-numeric property makes parseInt throw.
     */
    private static int _memberClientTimeout = Integer.parseInt(Environment.getProperty("lisa.dcm.lab.brokerClient.timeout.sec", "8"));
    /**
     * Zero means no port has been set yet; setAppId checks for it before filling in a default.
     */
    private int _port = 0;
    private String _template;

    @Override
	public String getName() {
        return _name;
    }

    @Override
	public void setName(String name) {
        _name = name;
    }

    @Override
	public String getIp() {
        return _ip;
    }

    @Override
	public void setIp(String ip) {
        _ip = ip;
    }

    @Override
	public void setPort(int port) {
        // Accepts 1 through 65533; 0, negatives, 65534 and 65535 throw.
        if (port > 0 && port < 65534) {
            _port = port;
        } else {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.LabMemberImpl.str.0", new String[0]));
        }
    }

    @Override
	public int getPort() {
        return _port;
    }

    @Override
	public boolean isLisaServer() throws LabException {
        return getAppId() == 2 || getAppId() == 1 || getAppId() == 8;
    }

    @Override
	public LabMemberStatus getStatus() {
        // Checked first, so a member with no usable address is Unknown without any ping being
        // attempted.
        if (com.obvelor.util.StrUtil.isEmpty(getIp()) || getIp().equals("0.0.0.0")) {
            return LabMemberStatus.Unknown;
        } else if (getAppId() == 6) {
            return LabMemberStatus.Running;
        } else if (!isLisaServerRunning()) {
            return LabMemberStatus.Starting;
        } else {
            return LabMemberStatus.Running;
        }
    }

    protected boolean isLisaServerRunning() {
        boolean isUp = false;
        // Catching Exception also swallows LabException from getMemberClient, so every failure
        // reads as not running.
        try {
            ClientBase client = getMemberClient();
            if (client != null) {
                isUp = client.pingServer();
            }
        } catch (Exception ioe) {
            //ignore
        }
        return isUp;
    }

    @Override
	public void setAppId(int appId) {
        // Only fills the default port when none is set, so an explicit setPort or setServiceName
        // made earlier is kept; e.g. setAppId(2) on a fresh member takes
        // NetConstants.getDefaultPort(2).
        if (getPort() == 0) {
            setPort(NetConstants.getDefaultPort(appId));
        }
        this.appId = appId;
    }

    @Override
	public ClientBase getMemberClient() throws LabException {
        if (getAppId() == 2 || getAppId() == 1 || getAppId() == 8) {
            if (isLisaServerReady()) {
                BrokerServicesClient bsc = new BrokerServicesClient(getIp(), getPort());
                bsc.setTimeout(_memberClientTimeout * 1000);
                try {
                    // When no service name was set, getServiceName builds one from the default
                    // port for the app id, not from _port.
                    ClientBase baseToReturn = bsc.getClientForServiceName(getServiceName());
                    if (baseToReturn == null) {
                        // The broker did not know the name, so the first server registered for
                        // this app id's interface is used instead.
                        baseToReturn = getClientForThisServerMember(bsc);
                    }
                    return baseToReturn;
                } catch (java.rmi.RemoteException e) {
                    throw new LabException(ModuleCore.resources.get("autogen.coordinator.LabMemberImpl.str.1", new String[0]), e);
                }
            }
        }
        return null;
    }

    @Override
	public boolean isLisaServerReady() {
        return _isReady;
    }

    @Override
	public void setLisaServerReady(boolean isReady) {
        _isReady = isReady;
    }

    @Override
	public void setLabTemplate(String labTemplateFQDN) {
        _template = labTemplateFQDN;
    }

    @Override
	public String getLabTemplate() {
        return _template;
    }


    @Override
	public int getAppId() {
        return appId;
    }

    @Override
	public ServiceName getServiceName() {
        if (_serviceName != null) {
            return _serviceName;
        }
        // Built fresh on every call and never cached in the field.
        return new ServiceName(getIp(), NetConstants.getDefaultPort(getAppId()), getName());
    }

    @Override
	public void setServiceName(ServiceName serviceName) {
        _serviceName = serviceName;
        // The field is assigned first so these calls read the new name; setPort can still throw
        // afterwards, leaving name and IP already changed.
        setIp(getServiceName().getHost());
        setPort(getServiceName().getPort());
    }


    /**
     * String representation of this object
     *
     * @return default string representation.
     */
    @Override
	public String toString() {
        // getStatus may ping the server, so building this string can block on the network.
        return ModuleCore.resources.get("autogen.coordinator.LabMemberImpl.str.2", new Object[]{getName(), getIp(), getStatus()});
    }

    @Override
	public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Requires the exact same class, so a subclass instance never equals a LabMemberImpl.
        if (obj.getClass() != getClass()) {
            return false;
        }

        LabMemberImpl that = (LabMemberImpl) obj;

        // Port, app id and readiness are ignored, matching hashCode.
        return new EqualsBuilder()
                .append(this.getName(), that.getName())
                .append(this.getIp(), that.getIp())
                .isEquals();
    }

    @Override
	public int hashCode() {
        return new HashCodeBuilder()
                .append(getName())
                .append(getIp())
                .toHashCode();
    }

    private ClientBase getClientForThisServerMember(BrokerServicesClient bsc) throws RemoteException {
        ClientBase base = null;
        List<ServiceName> list = null;
        // App id 6 and any value other than 1, 2 or 8 yield no client.
        switch (appId) {
            case 1:
                list = bsc.findObjectsThatSupport(SimulatorServer.class.getName());
                break;
            case 6:
                return null;
            case 2:
                list = bsc.findObjectsThatSupport(CoordinatorServer.class.getName());
                break;
            case 8:
                list = bsc.findObjectsThatSupport(VirtualServiceEnvironment.class.getName());
                break;
            default:
                return null;
        }
        // Only the first matching service is used; an empty list leaves the result null.
        if (list.size() > 0) {
            base = bsc.getClientForServiceName(list.get(0));
        }
        return base;
    }
}
