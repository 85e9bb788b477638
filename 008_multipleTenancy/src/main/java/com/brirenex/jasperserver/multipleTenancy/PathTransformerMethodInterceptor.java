/*
 * Intercepts a method call so that its arguments enter in internal path form and its result leaves
 * in external path form, using one shared object transformer. Arguments that the transformer marks
 * as needing a revert are converted back to external form afterwards, so objects changed in place
 * are restored for the caller.
 */
package com.brirenex.jasperserver.multipleTenancy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class PathTransformerMethodInterceptor implements MethodInterceptor{

    private ObjectPathTransformer objectTransformer;
        
    public Object invoke(MethodInvocation invocation) throws Throwable {
        // When the transformer is not active, the call proceeds untouched and nothing is reverted.
        if (!objectTransformer.isTransforming()){
            return invocation.proceed();
        }
        
        Object[] arguments = invocation.getArguments();
        List transformedArgs = new ArrayList(arguments.length);
        try {
            for (int i = 0; i < arguments.length; ++i) {
                Object arg = arguments[i];
                if (arg != null) {
                    // Writing into the argument array changes what proceed passes on. The original
                    // object is recorded only after its conversion succeeds, so an argument whose
                    // conversion throws is not reverted.
                    arguments[i] = objectTransformer.transform(arg, TransformationDirection.TO_INTERNAL);
                    transformedArgs.add(arg);
                }
            }
            
            Object result = invocation.proceed();

            if (result != null) {
                // A List result is replaced by a new list of converted elements, dropping any
                // element that throws MTResourceNotVisibleException; any other non-null result is
                // converted as a whole.
                if (result instanceof List) {
                    List list = (List) result;

                    List transformedList = new ArrayList(list.size());
                    for (Object object : list) {
                        try {
                        Object transformed = objectTransformer.transform(object, TransformationDirection.TO_EXTERNAL);
                        transformedList.add(transformed);
                        } catch (MTResourceNotVisibleException ex) {
                            // Can skip
                        }
                    }
                    
                    result = transformedList;
                } else {
                    result = objectTransformer.transform(result, TransformationDirection.TO_EXTERNAL);
                }
            }
            return result;
        } finally {
            // Runs even when the call or the result conversion throws, so in-place changes to
            // arguments are undone either way.
            for (Iterator it = transformedArgs.iterator(); it.hasNext();) {
                Object arg = it.next();
                if (objectTransformer.isTransformationRevertRequired(arg))
                    objectTransformer.transform(arg, TransformationDirection.TO_EXTERNAL);
            }
        }
    }

    public ObjectPathTransformer getObjectTransformer() {
        return objectTransformer;
    }

    public void setObjectTransformer(ObjectPathTransformer objectTransformer) {
        this.objectTransformer = objectTransformer;
    }

}
