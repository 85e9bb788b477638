/*
 * Maps repository resources, folders, lookups, path strings and search filters between external
 * and internal paths. Objects go to the ObjectPathTransformer, and path strings go to the
 * per-direction PathTransformation of the MultiTenancyPathTransformer. Both collaborators are set
 * through setters and must be present before any conversion is called. toInternalFilter walks a
 * copy of the criteria with the inner InternalTransformerFilter visitor, which rewrites
 * path-bearing elements in place and records whether any of them confines results to a path. When
 * none does, an ancestor-folder restriction to the internal root, or to it plus the additional
 * roots, is appended.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.view.domain.AncestorFolderFilter;
import com.brirenex.jasperserver.api.metadata.view.domain.Filter;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterElement;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterElementDisjunction;
import com.brirenex.jasperserver.api.metadata.view.domain.ParentFolderFilter;
import com.brirenex.jasperserver.api.metadata.view.domain.PropertyFilter;
import com.brirenex.jasperserver.api.metadata.view.domain.ReferenceFilter;
import com.brirenex.jasperserver.api.metadata.view.domain.URIFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StandardRepositoryPathTransformer implements RepositoryPathTransformer, Serializable {
    private MultiTenancyPathTransformer transformer;
    private ObjectPathTransformer objectTransformer;

    public MultiTenancyPathTransformer getTransformer() {
        return transformer;
    }

    public void setTransformer(MultiTenancyPathTransformer transformer) {
        this.transformer = transformer;
    }

    public ObjectPathTransformer getObjectTransformer() {
        return objectTransformer;
    }

    public void setObjectTransformer(ObjectPathTransformer objectTransformer) {
        this.objectTransformer = objectTransformer;
    }
    
    /**
     * Returns the extra root folders reported by the multi-tenancy transformer; toInternalFilter
     * uses the same array as extra ancestors when no element restricts the path.
     */
    public String[] getRootAdditionalFolders() {
        return transformer.getRootFolders();
    }

    public Resource toExternal(Resource resource) {
        if (resource == null)
            return null;
        // The return value of the object transformation is not used, so the caller gets back the
        // same instance it passed in.
        transformResource(resource, TransformationDirection.TO_EXTERNAL);
        return resource;
    }

    protected void transformResource(Resource resource, TransformationDirection direction) {
        objectTransformer.transform(resource, direction);
    }

    public Folder toExternal(Folder folder) {
        return transformFolder(folder, TransformationDirection.TO_EXTERNAL);
    }

    protected Folder transformFolder(Folder folder, TransformationDirection direction) {
        if (folder == null)
            return null;
        objectTransformer.transform(folder, direction);
        return folder;
    }

    public ResourceLookup toExternal(ResourceLookup resource) {
        if (resource == null)
            return null;
        // Unlike the Resource and Folder overloads, this returns whatever object the transformer
        // hands back, cast to ResourceLookup.
        return (ResourceLookup) objectTransformer.transform(resource, TransformationDirection.TO_EXTERNAL);
    }

    public String toExternalPath(String path) {
        // Null passes through; otherwise the TO_EXTERNAL PathTransformation rewrites the string.
        return path == null ? null : transformer.getTransformation(TransformationDirection.TO_EXTERNAL).transformPath(path);
    }

    public Resource toInternal(Resource resource) {
        if (resource == null)
            return null;
        transformResource(resource, TransformationDirection.TO_INTERNAL);
        return resource;
    }

    public Folder toInternal(Folder folder) {
        return transformFolder(folder, TransformationDirection.TO_INTERNAL);
    }

    public String toInternalPath(String path) {
        return path == null ? null : transformer.getTransformation(TransformationDirection.TO_INTERNAL).transformPath(path);
    }

    public FilterCriteria toInternalFilter(FilterCriteria filter) {
        // The argument comes back unchanged when it is null or the multi-tenancy transformer is
        // not transforming, so no root restriction is added then.
        if (filter == null || !transformer.isTransforming())
            return filter;

        /**
         * Parent folder, ancestor folder, reference and URI filters get their paths
         * transformed to internal ones; property filters are left as they are.
         */

        filter = filter.cloneFilter();
        // The work is done on the result of cloneFilter, and this visitor keeps one flag telling
        // whether any top-level element restricts the path.
        InternalTransformerFilter internalFilter = new InternalTransformerFilter();

        Iterator it = filter.getFilterElements().iterator();
        while (it.hasNext()) {
            FilterElement element = (FilterElement) it.next();
            // Each element calls back the matching apply method on the visitor, which may rewrite
            // its URI in place.
            element.apply(internalFilter);
        }

        if (!internalFilter.hasTransformedPath()) {
            /**
             * No element restricts the path, so results are limited to the internal
             * root folder and any additional root folders.
             */

            String internalRootFolderUri = transformer.getTransformation(TransformationDirection.TO_INTERNAL)
                    .transformPath("/");

            // The URI of this filter is "/" passed through TO_INTERNAL, so the restriction follows
            // whatever the current mapping makes of the external root.
            AncestorFolderFilter internalRootFolderFilter = new AncestorFolderFilter(internalRootFolderUri);
            FilterElement finalFilter = null;

            String[] additionalRoots = transformer.getRootFolders();
            // A null or empty roots array gives a single ancestor filter. Otherwise the internal
            // root and each extra root become branches of one disjunction, so a resource under any
            // of them matches; two extra roots give three branches.
            if (additionalRoots != null && additionalRoots.length != 0) {
                FilterElementDisjunction disjunction = new FilterElementDisjunction();
                disjunction.addFilterElement(internalRootFolderFilter);

                /**
                 * Add additional roots
                 */

                for (int i = 0; i < additionalRoots.length; ++i) {
                    AncestorFolderFilter additionalRootFilter = new AncestorFolderFilter(additionalRoots[i]);
                    disjunction.addFilterElement(additionalRootFilter);
                }

                finalFilter = disjunction;
            } else {
                finalFilter = internalRootFolderFilter;
            }

            // The restriction is added as one more element alongside the existing ones.
            filter.addFilterElement(finalFilter);
        }

        return filter;
    }

    /**
     * This visitor is used by toInternalFilter and for nested elements. Its flag starts false and
     * is set by any element that pins results to a path.
     */
    protected class InternalTransformerFilter implements Filter {
        private boolean transformedPath;

        protected void markPathTransformed() {
            transformedPath = true;
        }

        protected void resetPathTransformed() {
            transformedPath = false;
        }

        public boolean hasTransformedPath() {
            return transformedPath;
        }

        public void applyConjunction(List filterElements) {
            if (filterElements.isEmpty())
                return;
            // A fresh visitor gathers the flags of the nested elements, so the conjunction counts
            // as restricting if at least one member does. An empty list returns early and leaves
            // the flag unchanged.
            InternalTransformerFilter internalFilter = new InternalTransformerFilter();
            Iterator it = filterElements.iterator();
            while (it.hasNext()) {
                FilterElement element = (FilterElement) it.next();
                element.apply(internalFilter);
            }

            if (internalFilter.hasTransformedPath())
                markPathTransformed();
        }

        public void applyDisjunction(List filterElements) {
            // An empty disjunction returns early, so it never marks the path even though the flag
            // would start as true.
            if (filterElements.isEmpty())
                return;

            // the disjunction restricts the path only if every branch does
            boolean pathTransformed = true;
            InternalTransformerFilter internalFilter = new InternalTransformerFilter();
            Iterator it = filterElements.iterator();
            while (it.hasNext()) {
                FilterElement element = (FilterElement) it.next();
                element.apply(internalFilter);
                pathTransformed &= internalFilter.hasTransformedPath();
                // The shared visitor is reset after each branch so that each branch's flag is read
                // on its own. For example, a URI branch followed by a property branch gives true &
                // false = false.
                internalFilter.resetPathTransformed();
            }

            if (pathTransformed)
                markPathTransformed();
        }

        public void applyNegatedFilter(FilterElement filter) {
            InternalTransformerFilter internalFilter = new InternalTransformerFilter();
            // Paths inside the negated element are still rewritten, but its flag is discarded, so
            // a negation never counts as restricting.
            filter.apply(internalFilter);
        }

        public void applyOr(FilterElement lhs, FilterElement rhs) {
            List l = new ArrayList(2);
            l.add(lhs);
            l.add(rhs);
            // An or of two elements is handled as a two-branch disjunction, so it restricts only
            // if both sides do.
            applyDisjunction(l);
        }

        public void applyParentFolderFilter(ParentFolderFilter filter) {
            String path = filter.getFolderURI();
            if (path != null) {
                String internalPath = toInternalPath(path);
                // The URI is set only when the internal form differs from the original.
                if (!path.equals(internalPath))
                    filter.setFolderURI(internalPath);
            }
            // This is marked even when the folder URI is null.
            markPathTransformed();
        }

        /**
         * Property filters carry no path, so nothing is rewritten and the flag stays as it was.
         */
        public void applyPropertyFilter(PropertyFilter filter) {

        }

        public void applyReferenceFilter(ReferenceFilter filter) {
            String referredUri = filter.getReferredURI();
            if (referredUri != null) {
                String internalPath = toInternalPath(referredUri);
                if (!referredUri.equals(internalPath))
                    filter.setReferredURI(internalPath);
            }
            // As in the parent-folder case, a reference filter marks the path even when the
            // referred URI is null.
            markPathTransformed();
        }

        public void applyURIFilter(URIFilter filter) {
            String path = filter.getURI();
            if (path != null) {
                String internalPath = toInternalPath(path);
                if (!path.equals(internalPath))
                    filter.setURI(internalPath);
                // Unlike the parent-folder and reference cases, the mark happens here only for a
                // non-null URI.
                markPathTransformed();
            }
        }

        public void applyAncestorFolderFilter(AncestorFolderFilter filter) {
            String path = filter.getFolderURI();
            // An ancestor of "/" is neither rewritten nor counted. A filter whose only element is
            // that ancestor therefore still gets the internal root restriction appended.
            if (path != null && !"/".equals(path)) {
                String internalPath = toInternalPath(path);
                if (!path.equals(internalPath))
                    filter.setFolderURI(internalPath);
                markPathTransformed();
            }
        }
    }
}
