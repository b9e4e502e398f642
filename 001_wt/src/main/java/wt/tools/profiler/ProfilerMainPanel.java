/*
 * Builds the profiler window's content and acts as the hub that the sub-panels and menu call back
 * through. The constructor makes a white vertical-box panel and installs the menu's bar on the
 * given frame. It then adds a vertical split with the control and display panels stacked on top
 * and the status panel below. The public validate, reverse, print and save methods only forward to
 * the display pane's children, the control pane or the menu.
 */
package wt.tools.profiler;

import java.awt.Color;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class ProfilerMainPanel 
    {

        // panels
	public JPanel mainPanel ;		// holds control,disp,status
	public ControlPanel controlPane;
	public DisplayPanel displayPane;
	public StatusPanel statusPane;
        public JFrame topFrame;
        public ProfilerMenu menus;
 
	public ProfilerMainPanel(JFrame topFrame) 
	    {
		this.topFrame = topFrame;

		mainPanel = getJPanel();
		statusPane = new StatusPanel ();
                menus = new ProfilerMenu(this);
		topFrame.setJMenuBar(menus.menuBar);

		controlPane = new ControlPanel(this);
		displayPane = new DisplayPanel(this);

        	JPanel cdPanel = new JPanel();
                cdPanel.setLayout(new BoxLayout(cdPanel, BoxLayout.Y_AXIS));
                cdPanel.add(controlPane);
                cdPanel.add(displayPane);

                JSplitPane vertSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, cdPanel, statusPane);
                vertSplitPane.setOneTouchExpandable(true);
                // The divider starts 540 pixels from the top, and resize weight 1 gives all extra
                // height to the top half, so the status pane keeps its size when the window grows.
                vertSplitPane.setDividerLocation(540);
                vertSplitPane.setResizeWeight(1);

                mainPanel.add(vertSplitPane);
	
                // With no server map, the controls start with their first two flags off and the
                // other four on.
                if (menus.serverMap == null) {
                controlPane.setControlsEnabled(false,false,true,true,true,true);
                }
                printStatus(">READY");
	    }			
	

	public void printStatus(String str)
	    {       
		// The caret goes to the end of the document before appending, so the status view follows
		// the newest line.
		statusPane.statusArea.setCaretPosition(statusPane.statusArea.getDocument().getLength());
		statusPane.statusArea.append("\n"+str);
	    }			


	public void validateSelectPane() 
	    {
		displayPane.selectPane.updSelectPane();
	    }

	public void validateControlPane(ProfilerWrapper profWrapObj) 
	    {
		controlPane.updControlPane(profWrapObj);
	    }

	public void validateViewPane(String thdName, ProfilingKeyAdapter profAdaptObj) 
	    {
		displayPane.viewPane.updViewPane(thdName, profAdaptObj);

	    }

	/**
	 * Makes the same view-pane update call as validateViewPane.
	 */
	public void reverseViewPane(String thdName, ProfilingKeyAdapter profAdaptObj) 
	    {
		displayPane.viewPane.updViewPane(thdName, profAdaptObj);
	    }
	
	public void printView() 
	    {
		menus.snapShotView();
	    }
	
	public void saveView() 
	    {
		menus.saveFile();
	    }	
	
	/**
	 * Lazily creates the main panel; the constructor calls it while the field is still null, so it
	 * is created once.
	 */
	private  JPanel getJPanel()
	    {
		if (mainPanel == null) 
		    {
			mainPanel = new JPanel();
			mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
 		  	mainPanel.setSize(800,690);
 		  	mainPanel.setBackground(new Color(255,255,255));
		    }
		return mainPanel;
	    }
	

    }
