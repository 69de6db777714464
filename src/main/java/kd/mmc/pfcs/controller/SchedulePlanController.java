package kd.mmc.pfcs.controller;

/**
 * @Description 排程计划Controller层
 */
public class SchedulePlanController {
}
