/*
 * Creates a product container together with its part through a series of creation steps on a
 * WTContainerCreateRequest. canCreate accepts only a PDMLinkProduct that carries a part.
 * setPrePersistAttributes saves that part in the part field and clears the business-namespace
 * flag. initializeSystemDomains stores the part master inside the new container and links it as
 * the product. finalizeCreation files and stores the part, then activates the container team. The
 * last two steps rely on the part field having been set first.
 */
package wt.pdmlink;

import java.io.Serializable;

import wt.enterprise.EnterpriseHelper;
import wt.fc.PersistenceHelper;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerCreateRequest;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.team.AbstractContainerTeamManagedCreator;
import wt.inf.team.ContainerTeamHelper;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class PDMLinkProductCreator extends AbstractContainerTeamManagedCreator implements Serializable {
	private static final String RESOURCE = "wt.pdmlink.pdmlinkResource";

	private static final String CLASSNAME = PDMLinkProductCreator.class.getName();

	/**
	 * While this field is null, initializeSystemDomains and finalizeCreation skip all part
	 * handling.
	 */
	WTPart part = null;

	protected boolean canCreate(WTContainerCreateRequest request) throws WTException {
		if ((request.getContainer() instanceof PDMLinkProduct)) {
			return ((PDMLinkProduct) request.getContainer()).getPartBackDoor() != null;
		}

		return false;
	}

	protected WTContainer setPrePersistAttributes(WTContainerCreateRequest request)
			throws WTException {
		this.part = ((PDMLinkProduct) request.getContainer()).getPartBackDoor();

		PDMLinkProduct container = (PDMLinkProduct) request.getContainer();
		// A product container is taken out of business-namespace mode before the base class
		// applies its attributes.
		if (container.getContainerInfo().isBusinessNamespace())
			try {
				WTContainerHelper.setBusinessNamespace(container, false);
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
		return super.setPrePersistAttributes(request);
	}

	protected WTContainer initializeSystemDomains(WTContainerCreateRequest request)
			throws WTException {
		if (this.part != null)
			try {
				PDMLinkProduct container = (PDMLinkProduct) request.getContainer();
				WTContainerRef ref = WTContainerRef.newWTContainerRef(container);

				// The part and its master both point at the new container before the master is
				// stored.
				WTPartMaster master = this.part.getMaster();

				this.part.setContainer(container);
				master.setContainer(container);

				// A number is generated only when the master has none and auto-numbering applies
				// to this part in this container. An explicit number is kept.
				if ((master.getNumber() == null) && (EnterpriseHelper.isAutoNumber(this.part,
						ref)))
					try {
						master.setNumber(EnterpriseHelper.getNumber(this.part, ref));
					} catch (WTPropertyVetoException e) {
						throw new WTException(e);
					}
				// The stored master replaces the old one on the part and becomes the product's
				// foreign key. The modified container then goes back onto the request, so later
				// steps see the updated copy.
				master = (WTPartMaster) PersistenceHelper.manager.store(master);

				this.part.setMaster(master);

				container.setProduct(master);

				container = (PDMLinkProduct) PersistenceHelper.manager.modify(container);

				request.setContainer(container);
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
		return super.initializeSystemDomains(request);
	}

	protected WTContainer finalizeCreation(WTContainerCreateRequest request)
			throws WTException {
		PDMLinkProduct container = (PDMLinkProduct) request.getContainer();

		if (this.part != null) {
			FolderHelper.assignLocation(this.part, container.getDefaultCabinet());

			// The part is stored with access enforcement off. The finally block restores the
			// previous setting even if the store throws.
			boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				this.part = ((WTPart) PersistenceHelper.manager.store(this.part));
			} finally {
				SessionServerHelper.manager.setAccessEnforced(accessEnforced);
			}
		}

		// Activation returns the container that later steps must use, so it replaces the one on
		// the request.
		PDMLinkProduct product = (PDMLinkProduct) ContainerTeamHelper.service.activate(container);
		try
		{
			request.setContainer(product);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}

		return super.finalizeCreation(request);
	}

}
