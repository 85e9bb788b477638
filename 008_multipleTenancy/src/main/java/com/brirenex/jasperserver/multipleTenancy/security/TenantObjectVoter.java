package com.brirenex.jasperserver.multipleTenancy.security;

import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.Authentication;
import org.springframework.security.ConfigAttribute;
import org.springframework.security.ConfigAttributeDefinition;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.vote.AccessDecisionVoter;

/**
 * Abstract tenant object voter base class.
 */
public abstract class TenantObjectVoter extends AbstractAccessProvider implements AccessDecisionVoter
{
    private static final Log log = LogFactory.getLog(TenantObjectVoter.class);
    /**
     * Attributes are either the bare config attribute, meaning all auto-processed arguments, or
     * "attr:N" with a 1-based argument position.
     */
    protected final static String ATTRIBUTE_POSITION_SEPARATOR = ":";
    protected final static int POSITION_NONE = -1;
    protected final static int POSITION_ANY = -2;

    private String configAttribute;
    private String requiredRole;
    private Class[] autoProcessedTypes;
    private String configAttributePositionPrefix;

    /**
     * Get the config attribute.
     *
     * @return the config attribute
     */
    public String getConfigAttribute()
    {
        return configAttribute;
    }

    /**
     * Set the config attribute.
     * @param configAttribute
     */
    public void setConfigAttribute(String configAttribute)
    {
        this.configAttribute = configAttribute;
        // Kept in sync with configAttribute. If the setter is never called, the prefix is "null:".
        configAttributePositionPrefix = configAttribute + ATTRIBUTE_POSITION_SEPARATOR;
    }

    /**
     * Get the required role. Authentication must contain this role, otherwise access is denied.
     * @return the required role or null
     */
    public String getRequiredRole()
    {
        return requiredRole;
    }

    /**
     * Set the required role. If authentication does not have this role ACCESS_DENIED is being voted.
     * @param requiredRole
     */
    public void setRequiredRole(String requiredRole)
    {
        this.requiredRole = requiredRole;
    }

    /**
     * Get the array of auto processed types.
     * @return the auto processed types
     */
    public Class[] getAutoProcessedTypes()
    {
        return autoProcessedTypes;
    }

    /**
     * Set the array of auto processed types.  Any method arguments implementing or extending any of the specified
     * types will be automatically processed.
     * @param autoProcessedTypes
     */
    public void setAutoProcessedTypes(Class[] autoProcessedTypes)
    {
        this.autoProcessedTypes = autoProcessedTypes;
    }

    /**
     * Method checks if supplied configAttribute is actually supported by current voter.
     * In current method there are two possible types of atributes:
     * <ul>
     * <li>one specifically targeted to this voter</li>
     * <li>combination of this voter attribute and an argument position</li>
     * </ul>
     * In case attribute satisfied one of above conditions <code>true</code> value is returned,
     * <code>false</code> otherwise.
     * @param attribute configAttribute
     * @return <code>true</code> if attribute is supported, <code>false</code> otherwise
     */
    public boolean supports(ConfigAttribute attribute)
    {
        String attr = attribute.getAttribute();
        return attr != null && (attr.equals(configAttribute) || attr.startsWith(configAttributePositionPrefix));
    }

    /**
     * Checks if current voter supports <code>MethodInvocation</code> class.
     * @param clazz the clazz object that presents object which should be voted.
     * @return <code>true</code> if current voter supports this class, <code>false</code> otherwise.
     */
    public boolean supports(Class clazz)
    {
        return MethodInvocation.class.isAssignableFrom(clazz);
    }

    /**
     * Abstains when no argument position applies or there is no authenticated username. Denies
     * when the required role is missing, and otherwise when any checked value fails.
     */
    public int vote(Authentication authentication, Object object, ConfigAttributeDefinition config) {
        MethodInvocation call = (MethodInvocation) object;
        List<Integer> argumentPositions = getProcessedArgumentPosition(call, config);
        if (argumentPositions.isEmpty())
            return ACCESS_ABSTAIN;
        TenantQualifiedName username = getAuthenticationUsername(authentication);
        if (username == null)
            return ACCESS_ABSTAIN;

        if (!checkRequiredRole(authentication)) {
            if (log.isDebugEnabled())
                log.debug("Authentication " + authentication + " does not have " + requiredRole + ", denying");
            return ACCESS_DENIED;
        }

        Object[] args = call.getArguments();

        // A Collection argument is checked element by element, and null arguments are skipped. A
        // position past the argument count throws ArrayIndexOutOfBoundsException.
        for (Integer pos: argumentPositions) {
            int position = pos;
            Object value = args[position];
            if (value instanceof Collection) {
                Collection values = (Collection) value;
                Iterator it = values.iterator();
                while (it.hasNext()) {
                    Object val = it.next();
                    if (!checkAccess(username, val))
                        return ACCESS_DENIED;
                }
            } else if (value != null){
                if (!checkAccess(username, value))
                    return ACCESS_DENIED;
            }
        }
        return ACCESS_GRANTED;
    }

    protected abstract boolean checkAccess(TenantQualifiedName username, Object instance);

    /**
     * remove(Integer) drops the POSITION_ANY marker by value and not by index before adding the
     * auto-detected positions.
     */
    protected List<Integer> getProcessedArgumentPosition(MethodInvocation call, ConfigAttributeDefinition config) {
        List<Integer> positions = getConfigArgumentPosition(config);
        if (positions.contains(POSITION_ANY)) {
            positions.remove(Integer.valueOf(POSITION_ANY));
            List<Integer> autoProcessed = determineAutoProcessedArgumentPositions(call);
            positions.addAll(autoProcessed);
        }
        return positions;
    }

    protected List<Integer> getConfigArgumentPosition(ConfigAttributeDefinition config) {
        List<Integer> positions = new ArrayList<Integer>();
        Iterator it = config.getConfigAttributes().iterator();
        while (it.hasNext()) {
            ConfigAttribute configAttr = (ConfigAttribute) it.next();
            String attribute = configAttr.getAttribute();
            if (attribute == null)
                continue;
            if (attribute.equals(configAttribute)) {
                // Any position configured
                positions.add(POSITION_ANY);
                // The bare attribute stops the scan, so positional attributes after it are
                // ignored, though those before it are kept.
                break;
            } else if (attribute.startsWith(configAttributePositionPrefix)) {
                // Converts to a 0-based index: "attr:2" becomes 1, "attr:1" becomes 0. A
                // non-numeric suffix throws NumberFormatException.
                int position = Integer.parseInt(attribute.substring(configAttributePositionPrefix.length())) - 1;
                positions.add(position);
            }
        }
        return positions;
    }

    /**
     * A null requiredRole means no role is needed, and any authentication passes.
     */
    protected boolean checkRequiredRole(Authentication authentication) {
        if (requiredRole == null)
            return true;
        boolean hasRole = false;
        GrantedAuthority[] authorities = authentication.getAuthorities();
        for (int i = 0; i < authorities.length; i++) {
            GrantedAuthority grantedAuthority = authorities[i];
            if (requiredRole.equals(grantedAuthority.getAuthority())) {
                hasRole = true;
                break;
            }
        }
        return hasRole;
    }

    /**
     * Matches on declared parameter types, so a subtype of a configured type also counts. With no
     * types configured, no argument is ever auto-processed.
     */
    protected boolean isAutoProcessedType(Class type) {
        boolean found = false;
        if (autoProcessedTypes != null) {
            for (int i = 0; i < autoProcessedTypes.length; i++) {
                Class autoProcessedType = autoProcessedTypes[i];
                if (autoProcessedType.isAssignableFrom(type)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    protected List<Integer> determineAutoProcessedArgumentPositions(MethodInvocation call) {
        List<Integer> positions = new ArrayList<Integer>();
        Class[] argTypes = call.getMethod().getParameterTypes();
        for (int i = 0; i < argTypes.length; i++) {
            Class<?> argType = argTypes[i];
            if (isAutoProcessedType(argType))
                positions.add(i);
        }
        return positions;
    }

}
