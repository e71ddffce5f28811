/*
 * Holds string resource ids, not the segment text: each constant must be resolved through a
 * Context or Resources, e.g. getString(userSegment), to get the url part. The values alias the
 * generated R.string fields, so renaming a resource must be mirrored here; XSI_ACTIONS_PATH and
 * defaultXsiActionsPath point at two different resources.
 */
package app.xsi.service;

import com.belrito.ucaas.beta.R;

/**
 * Resource ids of the XSI-Actions url segments.
 */
public final class ResourceIds {

    public static final int XSI_ACTIONS_PATH = R.string.xsi_actions_path;
    public static final int defaultXsiActionsPath = R.string.xsi_default_actions_path;
    public static final int actionsRootSegment = R.string.xsi_actions_root_segment;
    public static final int rootSegment = R.string.xsi_root_segment;
    public static final int accountSegment = R.string.xsi_account_segment;
    public static final int userSegment = R.string.xsi_user_segment;
    public static final int groupSegment = R.string.xsi_group_segment;
    public static final int deviceSegment = R.string.xsi_device_segment;
    public static final int servicesSegment = R.string.xsi_services_segment;
    public static final int directorySegment = R.string.xsi_directory_segment;
    public static final int callsSegment = R.string.xsi_calls_segment;
    public static final int callLogsSegment = R.string.xsi_call_logs_segment;
    public static final int receivedSegment = R.string.xsi_received_segment;
    public static final int conferenceSegment = R.string.xsi_conference_segment;
    public static final int callSegment = R.string.xsi_call_segment;
    public static final int mobilityNumberSegment = R.string.xsi_mobility_number_segment;
}
