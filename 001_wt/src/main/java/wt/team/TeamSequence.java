package wt.team;

import com.ptc.windchill.annotations.metadata.GenAsDatastoreSequence;

/**
 * The sequence whose values number the teams made for team managed objects.
 */
@GenAsDatastoreSequence(
		objectName="team_seq"
)
public class TeamSequence implements wt.fc.DatastoreSequence {
}
