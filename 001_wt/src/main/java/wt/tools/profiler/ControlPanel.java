package wt.tools.profiler;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import wt.util.WTException;
import wt.util.WTThread;

/**
 * The controls of the profiler window: start and stop profiling the chosen operations on the
 * server (while it runs a poller thread collects the data), the thread to show ("All" for every
 * thread), the user to profile, and whether the call trees are shown reversed.
 */
public class ControlPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/** Whether polled data is handed to the collector through a queue (parsed on its own thread). */
	public static boolean useDataCollectorQueue = false;
	/**
	 * Size of the queue used when useDataCollectorQueue is set.
	 */
	public static int dataCollectorQueueSize = 100;

	public boolean reverseStack = false;
	/**
	 * The thread shown in the view. "All" is the first item of the thread list and means every
	 * thread.
	 */
	public String selThread = "All";

	private final ProfilerMainPanel mainPanel;
	private final JButton startButton = new JButton("Start");
	private final JButton stopButton = new JButton("Stop");
	private final JComboBox threadBox = new JComboBox(new String[] { "All" });
	private final JCheckBox reverseBox = new JCheckBox("Reverse");
	private final JTextField userField = new JTextField(10);
	private final JButton expandButton = new JButton("Expand All");
	private boolean running = false;

	public ControlPanel(ProfilerMainPanel mainPanel)
	{
		super(new FlowLayout(FlowLayout.LEFT));
		this.mainPanel = mainPanel;
		add(startButton);
		add(stopButton);
		add(new JLabel("User:"));
		add(userField);
		add(new JLabel("Thread:"));
		add(threadBox);
		add(reverseBox);
		add(expandButton);
		// Stop is usable only while profiling runs.
		stopButton.setEnabled(false);
		startButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { startProfiling(); }
		});
		stopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { stopProfiling(); }
		});
		threadBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				Object item = threadBox.getSelectedItem();
				// A null selection counts as "All".
				selThread = (item == null) ? "All" : item.toString();
				refreshView();
			}
		});
		reverseBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				reverseStack = reverseBox.isSelected();
				refreshView();
			}
		});
		expandButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				ViewPanel view = ControlPanel.this.mainPanel.displayPane.viewPane;
				view.expandAllNodes((javax.swing.tree.DefaultMutableTreeNode) view.treeModel.getRoot());
			}
		});
	}

	/** Enables or disables the start and stop buttons, thread list, reverse box, user field and expand button. */
	public void setControlsEnabled(boolean start, boolean stop, boolean thread, boolean reverse, boolean user, boolean expand)
	{
		startButton.setEnabled(start);
		stopButton.setEnabled(stop);
		threadBox.setEnabled(thread);
		reverseBox.setEnabled(reverse);
		userField.setEnabled(user);
		expandButton.setEnabled(expand);
	}

	void startProfiling()
	{
		// With no operations chosen, the server enables none, but the poller still starts.
		ProfilingKey[] keys = mainPanel.menus.getKeysArr();
		try
		{
			int enabled = ProfilerHelper.service.enableAdapters(keys);
			// Set only after the server accepted the request, so a failed start leaves the
			// controls as they were and stop does nothing.
			running = true;
			// While running, only Stop is enabled.
			setControlsEnabled(false, true, false, false, false, false);
			mainPanel.printStatus(">Profiling started: " + enabled + " operation(s)");
			// A blank user field is passed to the poller as null.
			String user = userField.getText().trim();
			ProfilerPoller poller = new ProfilerPoller(mainPanel, new ProfilerDataCollector(), mainPanel.menus.methodContextRadioButton.isSelected(),
					user.length() > 0 ? user : null);
			// The poller runs on its own thread, so the window stays responsive while it collects.
			new WTThread(poller, "ProfilerPoller").start();
		}
		catch (WTException e)
		{
			mainPanel.printStatus(">Cannot start profiling: " + e.getLocalizedMessage());
		}
	}

	/** Stops a running profile and shows what it collected. */
	public void stopProfiling()
	{
		// Stopping when not running does nothing.
		if (!running)
			return;
		// Cleared before the server calls, so even if they fail the run ends and the controls
		// below are re-enabled.
		running = false;
		try
		{
			ProfilerHelper.service.disableAdapters(mainPanel.menus.getKeysArr());
			updControlPane(ProfilerHelper.service.getProfData());
			mainPanel.printStatus(">Profiling stopped");
		}
		catch (WTException e)
		{
			mainPanel.printStatus(">Cannot stop profiling: " + e.getLocalizedMessage());
		}
		setControlsEnabled(true, false, true, true, true, true);
	}

	/** Adds the data (if any) to the collector and lists the threads it holds. */
	public void updControlPane(ProfilerWrapper data)
	{
		// Uses the stored collector when there is one, otherwise a new one.
		ProfilerDataCollector collector = ProfilerDataCollector.resultStore;
		if (collector == null)
			collector = new ProfilerDataCollector();
		if (data != null)
			collector.processData(data);
		// A TreeSet lists each thread name once, in sorted order.
		TreeSet names = new TreeSet();
		for (Object name : collector.threadFrameMap.keySet().toArray())
			names.add(ProfilerDataCollector.parseThreadName((String) name, mainPanel.menus.methodContextRadioButton.isSelected()));
		threadBox.removeAllItems();
		threadBox.addItem("All");
		for (Object name : names)
			threadBox.addItem(name);
		// The list is refilled with "All" first, and the view goes back to every thread.
		selThread = "All";
		mainPanel.validateSelectPane();
	}

	private void refreshView()
	{
		SelectPanel select = mainPanel.displayPane.selectPane;
		// Nothing to redraw until an operation is chosen in the select panel.
		if (select.selPaneAdapt != null)
			mainPanel.validateViewPane(selThread, select.selPaneAdapt);
	}
}
