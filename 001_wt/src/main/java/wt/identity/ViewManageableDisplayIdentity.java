package wt.identity;

import wt.util.LocaleIndependentMessage;
import wt.util.LocalizableMessage;
import wt.vc.views.ViewManageable;

/**
 * The display identity of a view-managed version: the versioned identity followed by the view,
 * e.g. "Bolt, A.1 (Design)".
 */
public class ViewManageableDisplayIdentity extends StandardVersionedDisplayIdentity {

   static final long serialVersionUID = 1;

   public LocalizableMessage getDisplayIdentifier() {
      LocalizableMessage versioned = super.getDisplayIdentifier();
      String view = getViewName();
      // An object that is not view-managed, or has no view, keeps the versioned identifier
      // unchanged.
      if (view == null)
         return versioned;
      // "Bolt, A.1" and view "Design" give "Bolt, A.1 (Design)".
      return new JoinedMessage(new LocalizableMessage[] { versioned, new LocaleIndependentMessage("(" + view + ")") }, new String[] { " " });
   }

   /** The same identity without the view. */
   public DisplayIdentity getIterationDisplayIdentitySansView() {
      // A plain versioned identity of the same object, which adds no view.
      StandardVersionedDisplayIdentity sansView = new StandardVersionedDisplayIdentity();
      sansView.setObject(object);
      return sansView;
   }

   private String getViewName() {
      if (!(object instanceof ViewManageable) || ((ViewManageable) object).getView() == null)
         return null;
      return ((ViewManageable) object).getView().getName();
   }
}
