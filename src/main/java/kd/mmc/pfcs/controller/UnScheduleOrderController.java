package kd.mmc.pfcs.controller;

/**
 * @Description 不排单Controller层
 */
public class UnScheduleOrderController {
}
