package com.ptc.windchill.structconf;

/**
 * A command of the property configuration tool, run by StructConfManager.execute.
 */
public interface StructConfManagerCommand {

    /**
     * Runs against the manager's shared site document; call siteChanged after editing that
     * document directly.
     */
    void execute(StructConfManager manager) throws StructConfManagerException;
}
