/*
 * Access layer for services, jobs and job results. Each method gets the repository from the
 * context, which may reopen its connection, and delegates to it. Every save method follows one
 * rule: a negative ID marks a new record, which receives the repository's next ID before
 * insertion, while any other ID updates the existing row. The assigned ID is written back into the
 * passed object, so callers read it from there after saving.
 */
package telvabex.catdv.server.data;

import java.util.List;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.SJob;
import telvabex.catdv.shared.SJobResult;
import telvabex.catdv.shared.SService;

public class ServiceData
{
    public static List<SService> getServices(DataContext context, String serviceType, String serviceUID)
    {
        SQLRepository repository = context.getRepository();
        return repository.getServices(serviceType, serviceUID);
    }
    public static SService getService(DataContext context, int serviceID)
    {
        SQLRepository repository = context.getRepository();
        return repository.getService(serviceID);
    }
    /**
     * Unlike saveSmartFolder and saveSettings, the update path here does not inspect a result for
     * a save conflict.
     */
    public static void saveService(DataContext context, SService sService)
    {
        SQLRepository repository = context.getRepository();

        if (sService.ID < 0)
        {
            sService.ID = repository.getNextID();
            repository.insertService(sService);
        }
        else
        {
            repository.updateService(sService);
        }
    }
    public static int deleteService(DataContext context, Integer serviceId){
        SQLRepository repository = context.getRepository();
        return repository.deleteService(serviceId);
    }
    public static List<SJob> getJobs(DataContext context)
    {
        SQLRepository repository = context.getRepository();
        return repository.getJobs();
    }
    /**
     * All filters, the age limit and the sort arrays are handed to the repository unchanged.
     */
    public static List<SJob> findJobs(CatDVRestRequestContext context, String jobType, String serviceType, Integer parentJobID, String[] statusFilters, Long newerThan, String[] sortBy, String[] sortDir) 
    {
        SQLRepository repository = context.getRepository();
        return repository.findJobs(jobType, serviceType, parentJobID, statusFilters, newerThan, sortBy, sortDir);
    }
    public static SJob getJob(DataContext context, int jobID, boolean includeResults)
    {
        SQLRepository repository = context.getRepository();
        SJob job = repository.getJob(jobID);
        // Results are loaded with a second repository query only when they are requested and the
        // job was found. Otherwise, results are left as the repository returned them.
        if (job != null & includeResults)
        {
            job.results = getJobResults(context, jobID);
        }
        return job;
    }
    public static void saveJob(DataContext context, SJob sJob)
    {
        SQLRepository repository = context.getRepository();
        
        if (sJob.ID < 0)
        {
            sJob.ID = repository.getNextID();
            repository.insertJob(sJob);
        }
        else
        {
            repository.updateJob(sJob);
        }
    }
    public static int deleteJob(DataContext context, Integer jobId)
    {
        SQLRepository repository = context.getRepository();
        return repository.deleteJob(jobId);
    }
    public static List<SJobResult> getJobResults(DataContext context, int jobID)
    {
        SQLRepository repository = context.getRepository();
        return repository.getJobResults(jobID);
    }
    public static SJobResult getJobResult(DataContext context, int jobResultID)
    {
        SQLRepository repository = context.getRepository();
        return repository.getJobResult(jobResultID);
    }
    public static void saveJobResult(DataContext context, SJobResult sJobResult){
        SQLRepository repository = context.getRepository();

        if (sJobResult.ID < 0)
        {
            sJobResult.ID = repository.getNextID();
            repository.insertJobResult(sJobResult);
        }
        else
        {
            repository.updateJobResult(sJobResult);
        }
    }
    public static int deleteJobResult(DataContext context, Integer jobId, int jobResultID){
        SQLRepository repository = context.getRepository();
        return repository.deleteJobResult(jobId, jobResultID);
    }
}
